package com.jalrafen.sdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.sdk.IMemo;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.stub.SdkServer;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.zalneria.app.Screens;

/** The SDK's screens as a host app reaches them: the SDK's server stand-in, register, getMainIntent. */
public abstract class SdkScreens {

    protected static SdkServer server;

    /** Starts the stand-in (once a class) and registers the account with the SDK, as the app's panel does */
    protected static void register(String accountId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = new SdkServer(app.getString(R.string.app_cfg_svr__tcp_server_sdk),
                    Integer.parseInt(app.getString(R.string.ssl_tcp_port)));
        }
        // the app registers from its main screen, in the foreground
        Robolectric.buildActivity(Activity.class).setup();
        final String[] result = new String[1];
        MemoSDK.getInstance().register(accountId, "key-" + accountId, new IMemo.IMemoRegisterListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onFailure(Throwable throwable) {
                result[0] = String.valueOf(throwable.getMessage());
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        if (!"ok".equals(result[0])) {
            throw new AssertionError(result[0]);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        net.zalneria.app.Screens.waitFor(condition);
    }

    /** The pill-box panel's click: the SDK's main screen */
    protected static Activity openMain() {
        Intent intent = MemoSDK.getInstance().getMainIntent(RuntimeEnvironment.getApplication());
        return open(intent);
    }

    protected static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Screens.open(cls, intent);
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the activity started last, opened */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
        }
        return open(intent);
    }

    /** The texts shown, after a layout pass of the window at phone size (lists make their rows then) */
    protected static java.util.List<String> texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return Screens.texts(activity);
    }

    /** The shown view of that id (a screen may hold a hidden title bar and its fragment's own) */
    protected static View shown(View root, int id) {
        return Screens.shown(root, id);
    }

    protected static void click(Activity activity, int id) {
        View v = shown(activity.getWindow().getDecorView(), id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        // BaseActivity drops clicks within 500 ms of the last one: a user's clicks are slower
        try {
            java.lang.reflect.Field last = com.jalrafen.sdk.ui.base.BaseActivity.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            if (activity instanceof com.jalrafen.sdk.ui.base.BaseActivity) {
                last.set(activity, 0L);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        net.zalneria.app.Screens.assertTappable(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
