/*
 * Carries the account string exactly as passed in, which may be null.
 */
package com.jalrafen.sdk.support.eventbus.event;

public class OnLoadAccountEvent {
    String account = null;
    public OnLoadAccountEvent(String account){
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
