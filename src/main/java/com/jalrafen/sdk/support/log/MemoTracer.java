/*
 * Tracer that only writes to the log. trace prints the event name and the attribute map's toString
 * at info level, and each activity lifecycle callback prints a verb and the activity's simple
 * class name at debug level, all under one tag. It keeps no state, so every init call returns a
 * new, equivalent instance and the Context is not kept.
 */
package com.jalrafen.sdk.support.log;

import android.app.Activity;
import android.content.Context;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.core.sdk.utils.TracerUtils;

import java.util.Map;

/**
 * SDK 自带的打点实现：事件和界面生命周期写入日志
 */
public class MemoTracer implements TracerUtils.IMemoTracer {
    private static final String TAG = "[Trace]";

    private MemoTracer() {
    }

    /**
     * The context argument is unused; with the constructor private, this is the only way to get an
     * instance.
     */
    public static MemoTracer init(Context context) {
        return new MemoTracer();
    }

    @Override
    public void trace(String eventName, Map<String, Object> attributes) {
        // A null map prints as "null"; each attribute value appears through its own toString.
        LogUtils.i(TAG, eventName + " " + attributes);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        LogUtils.d(TAG, "created " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogUtils.d(TAG, "started " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtils.d(TAG, "resumed " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtils.d(TAG, "paused " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogUtils.d(TAG, "stopped " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtils.d(TAG, "destroyed " + activity.getClass().getSimpleName());
    }
}
