/*
 * Upgrade target; startUpgrade reports results back through the given stater.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade;

public interface IUpgradeable {

    String getKey() ;
    String getTargetVersion();
    void startUpgrade(Upgrader.IUpgradeStater arithInterface);
    void cancelUpgrade();
}
