/*
 * Forwards updates whose command equals "Register", ignoring case, to the overridable
 * onRegisterBack hook with a null error; mCmd must be non-null.
 */
package com.jalrafen.sdk.support.msgobserver.business.observer;

public class LoginObserver implements SUIObserver {

    @Override
    public void onUpdate(int code, UIMessage msg) {
        if (msg.mCmd.equalsIgnoreCase("Register")) {
            onRegisterBack(code, null);
        }
    }

    protected void onRegisterBack(int code, String error) {
    }

}
