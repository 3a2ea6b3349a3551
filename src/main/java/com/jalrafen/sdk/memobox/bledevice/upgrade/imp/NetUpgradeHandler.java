/*
 * Puts a download step in front of a MemoUpgradeHandler. startUpgrade reads the wrapper's net
 * upgrade info; if the cached firmware for that version is missing, it downloads to a temporary
 * file and renames it into place, then starts the wrapper's device upgrade. All progress uses one
 * scale: fixed steps 100, 200 and 300 for the download, then the wrapper's progress rescaled from
 * 400 upward. isUpgrading lets cancelUpgrade stop the chain between the download and the device
 * upgrade.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade.imp;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.upgrade.IUpgradeable;
import com.jalrafen.sdk.memobox.bledevice.upgrade.Upgrader;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;
import com.jalrafen.sdk.utils.tools.FileHttpUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetUpgradeHandler implements IUpgradeable {
    private static final String TAG = NetUpgradeHandler.class.getSimpleName();
    /**
     * An incomplete download never carries the cached name, so the exists() check in startUpgrade
     * sees only finished files.
     */
    private static final String POSTFIX_MEMO_DOWNLOADING = ".memo.downloading";
    private static final int DOWNLOAD_MAX_PROGRESS = 400;
    private FirmwareUpgradeInfo upgradeInfo;

    private File targetFirmwareFile;
    private File tmpDownloadingFile;

    private MemoUpgradeHandler upgradeableWrapper;

    private AtomicBoolean isUpgrading = new AtomicBoolean(false);
    private Upgrader.IUpgradeStater upgradeStater;

    public NetUpgradeHandler(MemoUpgradeHandler upgradeableWrapper) {
        this.upgradeableWrapper = upgradeableWrapper;
        setUpgradeInfo(this.upgradeableWrapper.getNetUpgradeInfo());
    }

    private NetUpgradeHandler setUpgradeInfo(FirmwareUpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
        return this;
    }

    @Override
    public String getKey() {
        return this.upgradeableWrapper.getKey();
    }

    private Upgrader.IUpgradeStater upgradeStaterWrapper = new Upgrader.IUpgradeStater() {
        @Override
        public void updateProgress(int progress) {
            if (upgradeStater != null) {
                // Wrapper progress p becomes p*0.96 + 400, so 5000 gives 5200 and 10000 gives
                // 10000, and the device phase fills 400 to 10000.
                upgradeStater.updateProgress((int) (progress * 0.96) + DOWNLOAD_MAX_PROGRESS);
            }
        }

        @Override
        public void errer() {
            if (upgradeStater != null) {
                upgradeStater.errer();
            }
        }

        @Override
        public void errer(Throwable error) {
            if (upgradeStater != null) {
                upgradeStater.errer(error);
            }
        }

        @Override
        public void finish() {
            if (upgradeStater != null) {
                // Sends the final 10000 before finish even if the wrapper never reported full
                // progress.
                updateProgress(10000);
                upgradeStater.finish();
            }
        }
    };

    private FileHttpUtils.OnTaskCompletedListener downloadListener = new FileHttpUtils.OnTaskCompletedListener() {
        @Override
        public void OnTaskCompleted(FileHttpUtils.HttpReq[] bodys, Integer result) {
            // A non-zero result or a missing temporary file is passed to the wrapper's
            // notifyError.
            if (result.intValue() != 0 || !tmpDownloadingFile.exists()) {
                upgradeableWrapper.notifyError();
            } else {
                upgradeStater.updateProgress(200);
                // Any older file with the target name is removed so the rename can take its place.
                if (targetFirmwareFile.exists()) {
                    targetFirmwareFile.delete();
                }
                tmpDownloadingFile.renameTo(targetFirmwareFile);
                // Skipped if cancelUpgrade ran during the download; the renamed file stays cached
                // for a later start.
                if (isUpgrading.get()) {
                    upgradeStater.updateProgress(300);
                    upgradeableWrapper.startUpgrade(upgradeStaterWrapper);
                }
            }
        }
    };

    @Override
    public void startUpgrade(Upgrader.IUpgradeStater upgradeStater) {
        isUpgrading.set(true);
        this.upgradeStater = upgradeStater;
        // Reloaded on every start so that info set on the wrapper after construction is used; it
        // must be non-null here.
        setUpgradeInfo(upgradeableWrapper.getNetUpgradeInfo());
        targetFirmwareFile = MemoUpgradeHelper.getFirmwareFile(upgradeInfo.getNewVersion());
        // This also gives the wrapper its target version, taken from this file name.
        upgradeableWrapper.setFirmwareFile(targetFirmwareFile);
        if (!targetFirmwareFile.exists()) {
            LogUtils.i(TAG, "target firmware not exist, downloading...");
            tmpDownloadingFile = new File(targetFirmwareFile.getAbsolutePath() + POSTFIX_MEMO_DOWNLOADING);
            FileHttpUtils.FileDownloadAsyncTask asyncTask = new FileHttpUtils.FileDownloadAsyncTask(BaseApplication.getContext(), downloadListener);
            FileHttpUtils.HttpReq req = new FileHttpUtils.HttpReq();
            req.setUrl(upgradeInfo.getUrl());
            req.setFile(tmpDownloadingFile);
            asyncTask.execute(req);
            upgradeStater.updateProgress(100);
        } else if (isUpgrading.get()) {
            // The firmware is already cached, so the three download steps are reported together.
            LogUtils.i(TAG, "target firmware exist, upgrade directly...");
            upgradeStater.updateProgress(100);
            upgradeStater.updateProgress(200);
            upgradeStater.updateProgress(300);
            upgradeableWrapper.startUpgrade(this.upgradeStaterWrapper);
        }

    }

    @Override
    public void cancelUpgrade() {
        // Clearing the flag first keeps a pending download callback from starting the device
        // upgrade.
        isUpgrading.set(false);
        this.upgradeableWrapper.cancelUpgrade();
    }

    @Override
    public String getTargetVersion() {
        if (upgradeInfo == null) {
            setUpgradeInfo(upgradeableWrapper.getNetUpgradeInfo());
        }
        return upgradeInfo.getNewVersion();
    }
}
