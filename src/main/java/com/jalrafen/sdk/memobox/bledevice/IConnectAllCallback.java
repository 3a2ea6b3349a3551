/*
 * Signals that connecting all devices has finished; it carries no result.
 */
package com.jalrafen.sdk.memobox.bledevice;

public interface IConnectAllCallback {
    void onConnectAllFinished();
}
