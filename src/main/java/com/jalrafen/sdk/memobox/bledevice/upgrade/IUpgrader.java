/*
 * One upgrade job with its state and progress. States go from unpending to pending to upgrading
 * and end in finish, error or cancel, the last two being the negative values; progress runs from 0
 * to UPGRADE_PROGRESS_MAX, 10000 meaning complete.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade;

public interface IUpgrader {

    int UPGRADE_STATE_UNPENDING = 0;
    int UPGRADE_STATE_PENDING = 1;
    int UPGRADE_STATE_UPGRADING = 2;
    int UPGRADE_STATE_FINISH = 3;
    int UPGRADE_STATE_ERROR = -1;
    int UPGRADE_STATE_CANCEL = -2;
    int UPGRADE_PROGRESS_MAX = 10000;

    IUpgradeable getUpgradeable() ;

    String getTargetVersionName() ;

    int getUpgradeState() ;

    int getUpgradeProgress() ;

    void registerUpgradeListener(IUpgradeListener l) ;

    void unregisterUpgradeListener(IUpgradeListener l) ;

    public interface IUpgradeListener {
        void onUpdateUpgradeProgress(IUpgrader upgrader, int progress);
        void onUpgradeStateChanged(IUpgrader upgrader, int newState);
    }

    boolean pending() ;

    void cancel() ;
}
