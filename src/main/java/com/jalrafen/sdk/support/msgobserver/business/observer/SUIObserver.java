/*
 * Callback contract for receiving a UI update as a result code plus message.
 */
package com.jalrafen.sdk.support.msgobserver.business.observer;

/**
 * UI观察者
 */
public interface SUIObserver {

    void onUpdate(int code, UIMessage msg);

}
