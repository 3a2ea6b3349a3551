/*
 * Provides two lazily created Otto buses, defaultBus and netBus, each a MainThreadBus that moves
 * every post onto the Android main thread and ignores duplicate or unknown register and unregister
 * calls. A second subclass does the same for a private HandlerThread named by an identifier.
 * UIMessageAdapter.init links the app's observer callbacks to the default bus by wrapping each
 * onUpdate in a UIMessageEvent, so subscribers get it on the main thread. The two buses are
 * separate instances, so a subscriber registered on one never sees posts to the other.
 */
package com.jalrafen.sdk.support.eventbus;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;

import java.util.HashSet;
import java.util.Set;

public class EventBus {
    /**
     * Volatile so the double-checked locking in the accessors hands other threads a fully built
     * bus.
     */
    private static volatile Bus defaultBus;
    private static volatile Bus netBus;

    public static Bus defaultBus() {
        if (defaultBus == null) {
            synchronized (EventBus.class) {
                if (defaultBus == null) {
                    defaultBus = new MainThreadBus();
                }
            }
        }
        return defaultBus;
    }

    public static Bus netBus() {
        if (netBus == null) {
            synchronized (EventBus.class) {
                if (netBus == null) {
                    netBus = new MainThreadBus();
                }
            }
        }
        return netBus;
    }

    private static class MainThreadBus extends Bus {
        private Set<Object> objects = new HashSet<>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ANY turns off Otto's own thread check, because post already moves delivery to the
            // main thread.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public synchronized void post(final Object event) {
            // On the main thread the event is delivered before post returns; from any other thread
            // it is queued, so the caller cannot assume handlers have run.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }

        @Override
        public synchronized void register(Object object) {
            if (object != null) {
                // The set turns a second register of the same object, judged by equals and
                // hashCode, into a no-op until a matching unregister.
                if (objects.add(object)) {
                    super.register(object);
                }
            }
        }

        @Override
        public synchronized void unregister(Object object) {
            if (object != null) {
                // Only objects recorded in the set reach Otto's unregister, so null or unknown
                // objects are ignored.
                if (objects.remove(object)) {
                    super.unregister(object);
                }
            }
        }
    }

    private static class SubThreadBus extends Bus {
        private Set<Object> objects = new HashSet<>();
        private final Handler handler;

        SubThreadBus(String identifier) {
            super(ThreadEnforcer.ANY, identifier);
            // Each instance starts its own looper thread; getLooper waits until that looper is
            // ready.
            HandlerThread thread = new HandlerThread(identifier);
            thread.start();
            this.handler = new Handler(thread.getLooper());
        }

        @Override
        public void post(final Object event) {
            // Posts made on the bus's own thread run inline; posts from other threads are queued
            // to it.
            if (Looper.myLooper() == handler.getLooper()) {
                super.post(event);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SubThreadBus.super.post(event);
                    }
                });
            }
        }

        @Override
        public synchronized void register(Object object) {
            if (object != null) {
                if (objects.add(object)) {
                    super.register(object);
                }
            }
        }

        @Override
        public synchronized void unregister(Object object) {
            if (object != null) {
                if (objects.remove(object)) {
                    super.unregister(object);
                }
            }
        }
    }

    public static class UIMessageAdapter {
        public static void init() {
            // Each call registers another observer, so init should run once, or every update is
            // posted once per call.
            BaseApplication.app.registerObserver(new CommonsObserver() {
                @Override
                public void onUpdate(int code, UIMessage msg) {
                    super.onUpdate(code, msg);
                    EventBus.defaultBus().post(new UIMessageEvent(code, msg));
                }
            });
        }

        public static class UIMessageEvent {
            private int code;
            private UIMessage message;

            public UIMessageEvent(int code, UIMessage message) {
                this.code = code;
                this.message = message;
            }

            public int getCode() {
                return code;
            }

            public UIMessage getMessage() {
                return message;
            }
        }
    }
}
