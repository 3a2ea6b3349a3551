/*
 * Decides whether device firmware needs an upgrade and picks the lower of two version strings. The
 * string 999 serves as a no-version value, which ranks as code 0.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;

import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoBoxFirmwareVersion;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;

public class UpgradeUtils {

    public static final int PROGRESS_MAX = 10000;
    public static final String DEFALUT_VERSION = "999";

    /**
     * True when the device reports no version, or when a non-empty new version differs from it;
     * any difference counts, older or newer.
     */
    public static boolean checkVersionForNet(MemoBoxSevenDeviceEntity setDeviceEntity,String newVersion){
        if (StringUtils.isEmpty(setDeviceEntity.getVersion()) || (!StringUtils.isEmpty(newVersion) && !newVersion.equals(setDeviceEntity.getVersion()))){
            return true;
        }
        return false;
    }

    /**
     * An empty device version means upgrade; a parseable one leaves the decision to
     * MemoBoxFirmwareVersion; an unparseable one means no upgrade.
     */
    public static boolean checkVersion(MemoBoxSevenDeviceEntity setDeviceEntity,Context context) {
        boolean needUpgrade = true;
        if(!StringUtils.isEmpty(setDeviceEntity.getVersion())) {
            MemoBoxFirmwareVersion version = new MemoBoxFirmwareVersion(setDeviceEntity.getVersion());
            boolean isValid = version.isValid();
            if(isValid) {
                needUpgrade = version.isNeedMustUpgrade(context);
            }else{
                needUpgrade = false;
            }

        }

        return needUpgrade;
    }

    public static String checkMinimumVersion(String newVersion,String oldVersion) {
        String minimumVesion = oldVersion;
        if(!StringUtils.isEmpty(newVersion) && !newVersion.equals(DEFALUT_VERSION)) {
            if(StringUtils.isEmpty(oldVersion) || oldVersion.equals(DEFALUT_VERSION)) {
                    minimumVesion  = newVersion;
            } else if (getVersionCode(newVersion) <= getVersionCode(oldVersion)) {
                minimumVesion = newVersion;
            }
        }
        return minimumVesion;
    }

    private static int getVersionCode(String version) {
        if(version.equals(DEFALUT_VERSION)) return 0;
        String [] vers = version.split("[.]");

        return Integer.parseInt(vers[0]) * 100 + Integer.parseInt(vers[1]) * 10 + Integer.parseInt(vers[3]);
    }
}
