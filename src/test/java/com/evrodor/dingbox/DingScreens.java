package com.evrodor.dingbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.stub.DingBoxDevice;
import com.evrodor.stub.DingServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Ding box SDK as a host app starts it: the stand-in REST server and box are up, the host's
 * user has a token saved in the SDK's local config (DingManager.init's app key is a licence check
 * no test passes), and DingManager.startDingBox opens the screens.
 */
class DingScreens {
    static final String USER = "host-user-1";
    static final String TOKEN = "Ut7Kq2Zx";
    static final String ADDRESS = "C0:11:22:33:44:55";
    static final String HWID = "C01122334455";

    final Application app = RuntimeEnvironment.getApplication();
    DingServer server;
    DingBoxDevice box;
    final List<ActivityController<?>> opened = new ArrayList<>();

    DingScreens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ReflectionHelpers.setStaticField(BoxManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DingManager.class, "instance", null);
        server = new DingServer().start();
        server.addUser(USER, TOKEN);
        box = new DingBoxDevice(app, ADDRESS);
        box.powerOn();
        DingBoxService service = Robolectric.setupService(DingBoxService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DingBoxService.class),
                service.onBind(new Intent(app, DingBoxService.class)));
        DingManager.getInstance(app);
        // what the host saved earlier: its user and that user's token
        LocalConfig.putStringPref("localconfig_user_id", USER);
        LocalConfig.putStringPref("localconfig_token_user", TOKEN);
    }

    void close() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        server.stop();
    }

    /** startDingBox, then the jump screen, then the home screen it opens. */
    FragmentActivity startHome() throws Exception {
        DingManager.getInstance(app).startDingBox(USER);
        Activity jump = open(shadowOf(app).getNextStartedActivity());
        final Intent[] home = {null};
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                home[0] = shadowOf(app).getNextStartedActivity();
                return home[0] != null;
            }
        });
        return (FragmentActivity) open(home[0]);
    }

    /** Opens the next screen of this class that was started (the others started before it are passed over). */
    Activity next(final Class<? extends Activity> type) throws Exception {
        final Intent[] next = {null};
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(app).getNextStartedActivity();
                if (i != null && i.getComponent().getClassName().equals(type.getName())) {
                    next[0] = i;
                }
                return next[0] != null;
            }
        });
        return open(next[0]);
    }

    /** Opens the screen an intent names, as the system would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
        opened.add(c);
        idle();
        return (Activity) c.get();
    }

    /** The next screen the one shown started. */
    Activity next() throws Exception {
        final Intent[] next = {null};
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return open(next[0]);
    }

    static Fragment shown(FragmentActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return f;
            }
            if (f.isAdded()) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) {
            fail("no view " + root.getResources().getResourceEntryName(id));
        }
        v.performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text on a screen, for messages. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
