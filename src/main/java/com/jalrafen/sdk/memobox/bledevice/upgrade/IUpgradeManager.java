/*
 * Queue of device upgrades: obtain one per target, query, cancel all.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade;

public interface IUpgradeManager{

    void cancelAll() ;

    boolean isUpgrading() ;

    IUpgrader obtainUpgrader(IUpgradeable upgradeable) ;
}
