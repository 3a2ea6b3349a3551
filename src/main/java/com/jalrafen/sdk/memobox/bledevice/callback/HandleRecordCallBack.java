/*
 * Single-method listener that signals a new record is available; it passes no data to the
 * listener.
 */
package com.jalrafen.sdk.memobox.bledevice.callback;

public  interface HandleRecordCallBack {
    public void  handleNewRecord();
}
