/*
 * An observer whose update callback does nothing, so every update is ignored.
 */
package com.jalrafen.sdk.support.msgobserver.business.observer;

/**
 * 额外的业务观察者
 */
public class CommonsObserver implements SUIObserver {

    @Override
    public void onUpdate(int code, UIMessage msg) {
    }

}
