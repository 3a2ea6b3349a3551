/*
 * Static helpers for firmware upgrades. They provide a process-wide lock so only one device
 * upgrades at a time, extract the firmware bundled for a device type, build the cache path for a
 * firmware version, and route to the upgrade or checker screen by device kind. tryToUpgrade takes
 * the lock before it opens an upgrade screen, and releaseUpgradingLocker frees it.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.AppLifecycleManager;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;
import com.jalrafen.sdk.ui.feature.device.upgrade.MemoSevenUpgradeActivity;
import com.jalrafen.sdk.ui.feature.device.upgrade.MemoSevenUpgradeCheckerActivty;
import com.jalrafen.sdk.ui.feature.device.upgrade.MemoUpgradeActivity;
import com.jalrafen.sdk.ui.feature.device.upgrade.MemoUpgradeCheckerActivity;
import com.jalrafen.sdk.utils.common.io.FileHelper;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

public final class MemoUpgradeHelper {
    private MemoUpgradeHelper() {
        throw new IllegalAccessError();
    }

    /**
     * Holds the device being upgraded, or null. A MemoBoxSevenDeviceEntity is stored as its
     * parent, so all children of one parent share one lock.
     */
    private static AtomicReference<MemoBoxDeviceEntity> upgradingLocker = new AtomicReference<>();

    public static boolean sevenBoxUpgrading = false;

    public static boolean requestUpgradingLocker(MemoBoxDeviceEntity device) {
        if (device instanceof MemoBoxSevenDeviceEntity) {
            device = ((MemoBoxSevenDeviceEntity) device).getParent();
        }
        // True when the lock was free or is already held by this same object (a reference
        // comparison), so repeated requests from the holder succeed.
        return upgradingLocker.compareAndSet(null, device) || upgradingLocker.get() == device;
    }

    public static boolean releaseUpgradingLocker(MemoBoxDeviceEntity device) {
        if (device instanceof MemoBoxSevenDeviceEntity) {
            device = ((MemoBoxSevenDeviceEntity) device).getParent();
        }
        // Only the holder can release; for any other device it returns false and the lock is
        // unchanged.
        return upgradingLocker.compareAndSet(device, null);
    }

    public static File getLocalFirmwareFile(MemoBoxDeviceEntity device) {
        File firmwareFile = null;
        try {
            // The device's current version selects the bundled firmware by device type. An invalid
            // version or an unmapped type yields raw id 0, openRawResource throws, and null is
            // returned, the same as for any copy failure.
            MemoBoxFirmwareVersion firmwareVersion = new MemoBoxFirmwareVersion(device.getVersion());
            InputStream inputStream = BaseApplication.getContext().getResources().openRawResource(getVersionRawId(firmwareVersion));
            // The copy goes to the same cache file name that NetUpgradeHandler uses for a download
            // of that version.
            firmwareFile = getFirmwareFile(getFirmwareVersionName(firmwareVersion));
            FileHelper.copyTo(inputStream, firmwareFile);
        } catch (Exception e) {
            firmwareFile = null;
        }
        return firmwareFile;
    }

    public static int getVersionRawId(MemoBoxFirmwareVersion firmwareVersion) {
        // 0 means no bundled firmware exists for this device type.
        int versionId =0;

        if(firmwareVersion.getDeviceTypeId()== MemoBoxFirmwareVersion.Device_Type_Id__MEMOBOX)
        {
            versionId =  R.raw.xlj_mbfw__2_4_2_1;
        }
        else if(firmwareVersion.getDeviceTypeId()== 3)
        {
            versionId = R.raw.xlj_mbfw__3_4_3_4;
        }
        else if(firmwareVersion.getDeviceTypeId()== 6)
        {
            versionId = R.raw.xlj_mbfw_1_1_6_5;
        }else if(firmwareVersion.getDeviceTypeId()== 4)
        {
            versionId = R.raw.xlj_mbfw_1_5_4_0;
        }
        return versionId;
    }

    public static String getFirmwareVersionName(MemoBoxFirmwareVersion firmwareVersion) {
        String firmwareVersionName = "";
        // The device types here match those in getVersionRawId; other types get no name.
        if(firmwareVersion.getDeviceTypeId()== MemoBoxFirmwareVersion.Device_Type_Id__MEMOBOX)
        {
            firmwareVersionName =  "2.4.2.1";
        }
        else if(firmwareVersion.getDeviceTypeId()== 3)
        {
            firmwareVersionName = "3.4.3.4";
        }
        else if(firmwareVersion.getDeviceTypeId()== 6)
        {
            firmwareVersionName = "1.1.6.5";
        }else if(firmwareVersion.getDeviceTypeId()== 4)
        {
            firmwareVersionName = "1.5.4.0";
        }
        return firmwareVersionName;
    }

    public static File getFirmwareFile(String version) {
        // The file name is the firmware_file_prefix resource, then the version, then the
        // firmware_file_suffix resource, placed at the path from FileUtils.getOutImageFilePath.
        String filename = BaseApplication.getContext().getResources().getString(R.string.firmware_file_prefix) + version + BaseApplication.getContext().getResources().getString(R.string.firmware_file_suffix);
        return new File(FileUtils.getOutImageFilePath(filename));
    }

    public static void tryToUpgrade(Context context, MemoBoxDeviceEntity device) {
        // If another device holds the lock, this device is disconnected instead. Seven-set and
        // seven devices go to the seven-box flow, and all others go to MemoUpgradeActivity. The
        // lock is not released here.
        if (requestUpgradingLocker(device)) {
            if (device instanceof MemoBoxSevenSetDeviceEntity || device instanceof MemoBoxSevenDeviceEntity) {
                MemoSevenUpgradeActivity.tryToUpgrade(context,device);
            } else {
                context.startActivity(MemoUpgradeActivity.newIntent(context, device));
            }
        } else {
            device.disconnect();
        }
    }

    public static Intent upgradeIntent(Context context, MemoBoxDeviceEntity mDevice) {
        if(mDevice instanceof MemoBoxSevenSetDeviceEntity||mDevice instanceof MemoBoxSevenDeviceEntity)
        {
            return MemoSevenUpgradeCheckerActivty.newIntent(context, mDevice);
        }else
        {
            return MemoUpgradeCheckerActivity.newIntent(context, mDevice);
        }
    }

    public static boolean hasNewVersion(MemoBoxDeviceEntity device){
        boolean hasVersion = false;
        if (device != null && device.isConnected()) {
            if (device.getUpgradeHandler().getNetUpgradeInfo() != null) {
                FirmwareUpgradeInfo upgradeInfo = device.getUpgradeHandler().getNetUpgradeInfo();
                if (!StringUtils.isEmpty(upgradeInfo.getNewVersion()) && !upgradeInfo.getNewVersion().equals(device.getVersion())) {
                    hasVersion = true;
                }
            }
        }
        return hasVersion;
    }

    public static void handleForceUpgrade(final MemoBoxDeviceEntity device) {
        // Starts only when the app is in the foreground with a current activity; otherwise the
        // request is dropped.
        if (AppLifecycleManager.getInstance().isRunningForeground()) {
            Activity context = AppLifecycleManager.getInstance().getCurrentRunningActivity();
            if(context != null){
                tryToUpgrade(context, device);
            }
        }
    }
}
