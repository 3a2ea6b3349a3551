/*
 * Shared failure callback inherited by both the read and write data listeners.
 */
package com.jalrafen.lib.ble.listener;

public interface IOnOperationListener {
    void onFailure(Exception exception);
}
