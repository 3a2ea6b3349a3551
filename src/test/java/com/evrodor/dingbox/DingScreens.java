package com.evrodor.dingbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.home.HomeNoPlanFragment;
import com.evrodor.dingbox.ui.home.HomeViewPlanFragment;
import com.evrodor.dingbox.ui.plan.PlanDetailActivity;
import com.evrodor.dingbox.ui.plan.AddOrEditDrugListFragment;
import com.evrodor.dingbox.ui.plan.DrugAddFragment;
import com.evrodor.dingbox.ui.plan.DrugPlanActivity;
import org.robolectric.shadows.ShadowActivity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
        net.zalneria.app.Screens.checkActivities(app);
        // each test is a new process for the SDK: its once-a-process singletons start again
        ReflectionHelpers.setStaticField(BoxManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DingApplication.class, "context", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.common.sharepref.SharePrefWrapper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.data.db.DingBoxDB.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.data.db.BoxDBController.class, "instance", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.data.db.RecordDBController.class, "instance", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.data.db.MedicineDBController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.data.db.PlanDBController.class, "instance", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.data.db.DeviceInfoDBController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.net.client.Client.class, "instance", null);
        ReflectionHelpers.setStaticField(com.evrodor.dingbox.net.client.AuthClient.class, "instance", null);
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

    /** Closes the screens top first, as the system does when the task ends. */
    void close() {
        java.util.Collections.reverse(opened);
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

    /** The bind job as a user does it: add, two tip pages, the scanner reads the box's barcode; returns the home screen it ends on. */
    FragmentActivity bindByBarcode() throws Exception {
        scanBarcode("MAC:" + HWID + ";SN:DB2017000123");
        return (FragmentActivity) next(com.evrodor.dingbox.ui.BoxHomeActivity.class);
    }

    /** From startDingBox: the home's add, two tip pages, the scanner reads this barcode; returns the search screen it goes back to. */
    Activity scanBarcode(String barcode) throws Exception {
        final FragmentActivity home = startHome();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.ding_activity_home_addButton) != null;
            }
        });
        click(home.getWindow().getDecorView(), R.id.ding_activity_home_addButton);
        Activity search = next(com.evrodor.dingbox.ui.box.SearchBindActivity.class);
        click(search.getWindow().getDecorView(), R.id.ding_fragment_firstsearchtips_layout_ok);
        click(search.getWindow().getDecorView(), R.id.ding_fragment_firstsearchtips_layout_ok);
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(search).getNextStartedActivityForResult();
        com.evrodor.dingbox.ui.barcode.DeviceCaptureActivity capture =
                (com.evrodor.dingbox.ui.barcode.DeviceCaptureActivity) open(scan.intent);
        capture.handleResult(new com.google.zxing.Result(barcode, null, null, null));
        shadowOf(search).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return search;
    }

    /** From the no-plan home with the box connected and its battery read (as a user sees it before going on), the menu's settings entry. */
    FragmentActivity openSettings(final FragmentActivity home) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(home, HomeNoPlanFragment.class) != null && BoxManager.getInstance(app).getService().isConnected()
                        && com.evrodor.dingbox.data.db.BoxDBController.getInstance(app).queryFirstBox() != null
                        && LocalConfig.getIntPref(com.evrodor.dingbox.config.KeyContainer.batteryLevelKey()) != -1;
            }
        });
        click(shown(home, HomeNoPlanFragment.class).getView(), R.id.tv_next_container);
        click(shown(home, com.evrodor.dingbox.ui.home.HomeSettingDialog.class).getView(), R.id.ding_activity_home_setting_dialog_setting);
        final FragmentActivity setting = (FragmentActivity) next(com.evrodor.dingbox.ui.setting.SettingActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(setting, com.evrodor.dingbox.ui.setting.SettingFragment.class) != null;
            }
        });
        return setting;
    }

    /** The plan job: from the no-plan home, add a new medicine by its name, take the recommended times, send. */
    void makePlan(final FragmentActivity home) throws Exception {
        sendPlan(addMedicine(home));
    }

    /** The list's "send" on the plan screen; returns once the plan is on the box and the server and the screen has closed. */
    void sendPlan(final FragmentActivity plan) throws Exception {
        click(shown(plan, AddOrEditDrugListFragment.class).getView(), R.id.pres_ok);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // the plan screen closes itself once the plan is sent and saved
                return server.planCount(HWID) == 1 && !box.getPlanItemIds().isEmpty() && plan.isFinishing();
            }
        });
    }

    /** From the no-plan home, a new medicine added by its name at the recommended times; returns the plan screen showing its list. */
    FragmentActivity addMedicine(final FragmentActivity home) throws Exception {
        FragmentActivity plan = nameMedicine(home);
        addToList(plan);
        return plan;
    }

    /** From the no-plan home, the "add a medicine" page with a new medicine's name picked; returns the plan screen. */
    FragmentActivity nameMedicine(final FragmentActivity home) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(home, HomeNoPlanFragment.class) != null
                        && BoxManager.getInstance(app).getService().isConnected();
            }
        });
        click(shown(home, HomeNoPlanFragment.class).getView(), R.id.ding_activity_home_addButton);
        final FragmentActivity plan = (FragmentActivity) next(DrugPlanActivity.class);
        // with no plan yet the list opens straight onto "add a medicine"
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(plan, DrugAddFragment.class) != null;
            }
        });
        click(shown(plan, DrugAddFragment.class).getView(), R.id.med_name);
        ShadowActivity.IntentForResult pick = shadowOf(plan).getNextStartedActivityForResult();
        final Activity search = open(pick.intent);
        ((EditText) search.findViewById(R.id.ding_activity_search_layout_edittext)).setText("维生素C片");
        click(search.getWindow().getDecorView(), R.id.ding_activity_search_layout_savebt);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return search.isFinishing();
            }
        });
        shadowOf(plan).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
        return plan;
    }

    /** The "add a medicine" page's OK: the plan screen goes back to its list. */
    void addToList(final FragmentActivity plan) throws Exception {
        click(shown(plan, DrugAddFragment.class).getView(), R.id.add_ok);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(plan, DrugAddFragment.class) == null
                        && shown(plan, AddOrEditDrugListFragment.class) != null;
            }
        });
    }

    /** From the home screen showing a plan, the plan's detail screen (it opens through the plan screen). */
    FragmentActivity openPlanDetail(final FragmentActivity home) throws Exception {
        returnTo(home);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(home, HomeViewPlanFragment.class) != null;
            }
        });
        // the home with its plan as the user sees it: laid out and drawn
        draw(home);
        click(shown(home, HomeViewPlanFragment.class).getView(), R.id.ding_activity_home_planview_layout_container);
        leave(home);
        next(DrugPlanActivity.class);
        return (FragmentActivity) next(PlanDetailActivity.class);
    }

    /** The OK of the alert dialog a screen shows. */
    static void confirm(final FragmentActivity screen) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(screen, DingAlertDialog.class) != null;
            }
        });
        click(shown(screen, DingAlertDialog.class).getView(), R.id.ding_alertdialog_layout_okbutton);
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

    /** Opens the screen an intent names, as the system would: a singleTask screen already open gets the intent anew. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (ActivityController<?> c : opened) {
                Activity a = (Activity) c.get();
                if (cls.isInstance(a) && !a.isFinishing() && !a.isDestroyed()) {
                    c.newIntent(intent);
                    idle();
                    return a;
                }
            }
        }
        ActivityController c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().visible();
        opened.add(c);
        idle();
        return (Activity) c.get();
    }

    /** The user comes back to a screen the others were opened over: it pauses and resumes. */
    void returnTo(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                c.pause().resume();
            }
        }
        idle();
    }

    /** A screen the user leaves for another opened over it: it pauses. */
    void leave(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                c.pause();
            }
        }
        idle();
    }

    /** The user closes a screen (it stops and is destroyed). */
    void quit(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                c.stop().destroy();
            }
        }
        idle();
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

    /** How many of the test box's doses the server has as taken (or missed). */
    int takenOnServer() {
        int n = 0;
        for (com.google.gson.JsonObject r : server.records(HWID)) {
            if (r.get("medicationStatus").getAsInt() != 0) {
                n++;
            }
        }
        return n;
    }

    /** The box token the server handed out for the test box. */
    static String tokenOnServer(DingScreens s) {
        return s.server.boxSetting(HWID, "mboxToken");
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

    /** Lets 20 ms pass on the main thread; a screen that keeps re-posting work at once (an endless animation) gets a bounded share. */
    static void idle() {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        for (int i = 0; i < 2000 && !main.isIdle(); i++) {
            main.runOneTask();
        }
    }

    /** Lays a screen out at a phone's size and draws it, as the system does when it shows the screen. */
    static void draw(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** The list's row at a position, laid out as the screen shows it. */
    static View row(android.support.v7.widget.RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        android.support.v7.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** A finger drags a wheel picker up by some entries, slowly (no fling), and lets go; returns once the wheel has settled and told its listener. */
    static void drag(final com.evrodor.dingbox.common.baseWidget.WheelView.WheelView wheel, int entries) throws Exception {
        final int before = wheel.getCurrentItem();
        float step = 40 * wheel.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        float y = 200;
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= entries; i++) {
            wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000 * i, android.view.MotionEvent.ACTION_MOVE, 50, y - step * i, 0));
        }
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000 * (entries + 1), android.view.MotionEvent.ACTION_UP, 50, y - step * entries, 0));
        // the wheel settles on its own thread, then tells its listener 200 ms later
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return wheel.getCurrentItem() != before;
            }
        });
        for (int i = 0; i < 15; i++) {
            idle();
        }
    }

    static void click(View root, int id) {
        View v = net.zalneria.app.Screens.shown(root, id);
        if (v == null) {
            fail("no view " + root.getResources().getResourceEntryName(id));
        }
        // a user's taps are more than the SDK's 500 ms repeat-tap guard apart
        try {
            Thread.sleep(550);
        } catch (InterruptedException ignored) {
        }
        net.zalneria.app.Screens.assertTappable(v);
        v.performClick();
        idle();
    }

    /** The texts of the latest toast (the SDK's toasts are views of their own). */
    static String toast() {
        return ShadowToast.getLatestToast() == null ? "" : texts(ShadowToast.getLatestToast().getView());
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
