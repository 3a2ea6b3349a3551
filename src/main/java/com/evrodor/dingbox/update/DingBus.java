/*
 * Process-wide event bus: a lazily created singleton wraps a PublishSubject in a
 * SerializedSubject. post can therefore be called from any thread, and each event reaches only the
 * observers subscribed at that moment.
 */
package com.evrodor.dingbox.update;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class DingBus {

    private volatile static DingBus ourInstance = null;

    private final Subject<Object, Object> subject;

    public static DingBus getInstance() {
        // Double-checked locking; the volatile field makes the instance built inside the lock
        // visible to other threads.
        DingBus temp = ourInstance;
        if (ourInstance == null) {
            synchronized (DingBus.class) {
                temp = ourInstance;
                if (ourInstance == null) {
                    ourInstance = new DingBus();
                    temp = ourInstance;
                }
            }
        }
        return temp;
    }


    private DingBus() {
        this.subject = new SerializedSubject<>(PublishSubject.create());
    }

    /**
     * 发射EVent
     *
     * @param o Object
     */
    public void post(final Object o) {
        this.subject.onNext(o);
    }

}
