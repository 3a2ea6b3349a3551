/*
 * Parses a dotted firmware version string into a combined major/minor code and a device type id.
 * It then decides whether this version is older than any version of the same device type listed in
 * the app's upgrade_version string array.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade.imp;

import android.content.Context;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.StringUtils;

public class MemoBoxFirmwareVersion {
    /**
     * Device type id that MemoUpgradeHelper maps to a bundled firmware resource and its version
     * name.
     */
    public static final int Device_Type_Id__MEMOBOX = 2;

    private String version;

    public String getVersion() {
        return version;
    }

    public MemoBoxFirmwareVersion(String version) {
        if(!StringUtils.isEmpty(version)){
            try{
                this.version = version;
                String[] vers = version.split("[.]");
                verCodeMust = Integer.parseInt(vers[0]);
                int verCodeTiny = Integer.parseInt(vers[1]);
                verCodeMust = verCodeMust * 100 + verCodeTiny;
                deviceTypeId = Integer.parseInt(vers[2]);
                valid = true;
            }catch (Exception e){
                valid = false;
            }
        }
    }

    private boolean valid;

    private int deviceTypeId;
    private int verCodeMust;

    public boolean isValid(){
        return valid;
    }

    public int getVerCodeMust() {
        return verCodeMust;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public boolean isNeedMustUpgrade(Context context) {
        boolean needUpgrade = false;
        String[] version = context.getResources().getStringArray(R.array.upgrade_version);
        for (int i = 0; i < version.length; i++) {
            MemoBoxFirmwareVersion fileMemoBoxVersion = new MemoBoxFirmwareVersion(version[i]);
            // Entries that fail to parse on either side are skipped. The first entry of the same
            // type with a higher code returns true.
            if (this.isValid() && fileMemoBoxVersion.isValid()) {
                if (this.getDeviceTypeId() == fileMemoBoxVersion.getDeviceTypeId()) {
                    if (this.getVerCodeMust() < fileMemoBoxVersion.getVerCodeMust()) {
                        needUpgrade = true;
                        break;
                    }
                }
            }
        }
        return needUpgrade;
    }
}
