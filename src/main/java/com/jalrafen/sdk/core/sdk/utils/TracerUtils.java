/*
 * Forwards analytics events and activity lifecycle steps to one tracer installed through init and
 * kept in a static field. Each static method mirrors an interface method of the same name and does
 * nothing when no tracer is set, so callers can report unconditionally; passing null to init turns
 * tracing off.
 */
package com.jalrafen.sdk.core.sdk.utils;

import android.app.Activity;

import java.util.Map;

public class TracerUtils {

    private static IMemoTracer memoTracer = null;

    public static void init(IMemoTracer memoTracer) {
        TracerUtils.memoTracer = memoTracer;
    }

    /**
     * The event name and attribute map are passed through untouched; their meaning is left to the
     * tracer.
     */
    public static void trace(String eventName, Map<String, Object> attributes) {
        if (memoTracer != null) {
            memoTracer.trace(eventName, attributes);
        }
    }

    /**
     * Like the other lifecycle forwarders, adds nothing beyond the null check and reaches the
     * tracer in whatever order the caller invokes it.
     */
    public static void onActivityCreated(Activity activity) {
        if (memoTracer != null) {
            memoTracer.onActivityCreated(activity);
        }
    }

    public static void onActivityStarted(Activity activity) {
        if (memoTracer != null) {
            memoTracer.onActivityStarted(activity);
        }
    }

    public static void onActivityResumed(Activity activity) {
        if (memoTracer != null) {
            memoTracer.onActivityResumed(activity);
        }
    }

    public static void onActivityPaused(Activity activity) {
        if (memoTracer != null) {
            memoTracer.onActivityPaused(activity);
        }
    }

    public static void onActivityStopped(Activity activity) {
        if (memoTracer != null) {
            memoTracer.onActivityStopped(activity);
        }
    }

    public static void onActivityDestroyed(Activity activity) {
        if (memoTracer != null) {
            memoTracer.onActivityDestroyed(activity);
        }
    }

    public interface IMemoTracer {
        /**
         * 用于打点统计
         */
        void trace(String eventName, Map<String, Object> attributes);

        void onActivityCreated(Activity activity);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivityDestroyed(Activity activity);
    }


}
