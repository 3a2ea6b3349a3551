/*
 * Read result callback: delivers the bytes read, or reports failure through onFailure.
 */
package com.jalrafen.lib.ble.listener;

public interface IOnReadDataListener extends IOnOperationListener {
    void onSuccess(byte[] data);
}
