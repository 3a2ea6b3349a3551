/*
 * Base for processors that hold a Context and one Rx Subscription set by subclasses; unsubscribe()
 * cancels it only when it is set and still active.
 */
package com.evrodor.dingbox.processer.base;

import android.content.Context;

import rx.Subscription;

public abstract class Processer {

    public Context context;
    protected Subscription subscription;

    public Processer(Context context) {
        this.context = context;
    }

    public void unsubscribe() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
