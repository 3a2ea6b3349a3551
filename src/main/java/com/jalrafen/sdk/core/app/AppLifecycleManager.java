/*
 * Tracks whether the app is in the foreground by counting started activities, and remembers the
 * resumed activity. init creates the single instance and registers it for activity callbacks;
 * getInstance fails its check if init has not run. When the count rises from 0 to 1 or falls back
 * to 0, the registered listener is told that the app became foreground or background.
 */
package com.jalrafen.sdk.core.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.utils.tools.Checker;

import java.util.concurrent.atomic.AtomicInteger;

public class AppLifecycleManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = AppLifecycleManager.class.getSimpleName();

    public interface IOnAppLifecycleEventListener {
        void onBecomeBackgroundApp();
        void onBecomeForegroundApp();
    }

    @SuppressLint("StaticFieldLeak")
    private static AppLifecycleManager INSTANCE = null;

    private final int appStartTime;
    private Application application = null;
    private Activity currentRunningActivity = null;
    /**
     * Number of activities started but not yet stopped; a count above 0 means foreground.
     */
    private AtomicInteger score = new AtomicInteger();
    private IOnAppLifecycleEventListener lifecycleEventListener = null;

    private AppLifecycleManager(Application application) {
        this.application = application;
        score.lazySet(0);
        // Seconds since the epoch at construction, minus 5. For example, construction at 1000000
        // ms gives 1000 - 5 = 995.
        appStartTime = (int) (System.currentTimeMillis() / 1000) - 5;
    }

    public static void init(Application application) {
        INSTANCE = new AppLifecycleManager(application);
        application.registerActivityLifecycleCallbacks(INSTANCE);
    }

    public static AppLifecycleManager getInstance() {
        Checker.checkState(INSTANCE != null, "Please call init firstly...");
        return INSTANCE;
    }

    public int getAppStartTime() {
        return appStartTime;
    }

    public Activity getCurrentRunningActivity() {
        return currentRunningActivity;
    }

    public boolean isRunningForeground() {
        return score.get() > 0;
    }

    public void setLifecycleEventListener(IOnAppLifecycleEventListener lifecycleEventListener) {
        this.lifecycleEventListener = lifecycleEventListener;
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        LogUtils.i(TAG, "[CREATED] " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogUtils.i(TAG, "[START] " + activity);

        // getAndIncrement returns the old count, so only the first start after all activities
        // stopped fires the foreground event. Opening a second activity over the first takes the
        // count from 1 to 2 and fires nothing.
        if (score.getAndIncrement() == 0) {
            LogUtils.i(TAG, "[BECOME_FOREGROUND_APP]");

            if (lifecycleEventListener != null) {
                lifecycleEventListener.onBecomeForegroundApp();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtils.i(TAG, "[RESUMED] " + activity);
        currentRunningActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtils.i(TAG, "[PAUSED] " + activity);
        // Cleared on pause, so it is null between one activity pausing and the next one resuming.
        currentRunningActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogUtils.i(TAG, "[STOPPED] " + activity);

        // When switching activities, the new one starts before the old one stops, so the count
        // goes 1, 2, 1 and never reaches 0. Background therefore fires only when the last visible
        // activity stops.
        if (score.decrementAndGet() == 0) {
            LogUtils.i(TAG, "[BECOME_BACKGROUND_APP]");

            if (lifecycleEventListener != null) {
                lifecycleEventListener.onBecomeBackgroundApp();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        LogUtils.i(TAG, "[SAVE_INSTANCE_STATE] " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtils.i(TAG, "[DESTROYED] " + activity);
    }
}
