/*
 * Write result callback: signals completion, or reports failure through onFailure.
 */
package com.jalrafen.lib.ble.listener;

public interface IOnWriteDataListener extends IOnOperationListener {
    void onSuccess();
}
