/*
 * A single-method callback that receives a notification message as a String.
 */
package com.evrodor.boxble.listener;

public interface BoxNotifyCallBack {
    public void onNotify(String notifyMsg);
}
