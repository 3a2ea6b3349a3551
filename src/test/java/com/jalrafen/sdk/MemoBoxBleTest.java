/*
 * Runs the pill-box SDK's device screens against a simulated BLE box and a simulated SDK server:
 * pairing, rename and unbind, alarms written to the box, doses turned into records, seven-day
 * sets, forced pairing, firmware upgrades and frame rules. Each test registers its own account,
 * which keeps server-side records apart, and builds screens itself through open. The tests run in
 * name order, and the server stays in a static field shared by them all. Screens that a test
 * finished are destroyed after it, and q_ closes the server so that r_'s register starts a new
 * one.
 */
package com.jalrafen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.ui.common.RenameActivity;
import com.jalrafen.sdk.support.maps.geofence.GeofenceInfo;
import com.jalrafen.sdk.ui.feature.device.add.UpdateAlarmToBoxActivity;
import com.jalrafen.sdk.ui.feature.device.more.BoxLocationsActivity;
import com.jalrafen.sdk.ui.feature.device.more.DeviceMoreActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceKeyLongPressedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.ProtocolAnalysisiErrorEvent;
import com.squareup.otto.Subscribe;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.IMemo;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.ui.feature.device.add.AddBoxActivity;
import com.jalrafen.sdk.ui.feature.device.add.ForceParingActivity;
import com.jalrafen.sdk.ui.feature.device.BoxDetailActivity;
import com.jalrafen.sdk.ui.feature.device.SevenBoxDetailActivity;
import com.jalrafen.sdk.ui.feature.device.upgrade.MemoSevenUpgradeActivity;
import com.jalrafen.sdk.ui.feature.device.upgrade.MemoSevenUpgradeCheckerActivty;
import com.jalrafen.sdk.ui.feature.device.upgrade.MemoUpgradeActivity;
import com.jalrafen.sdk.ui.feature.device.upgrade.MemoUpgradeCheckerActivity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.google.protobuf.ByteString;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;
import com.jalrafen.stub.MemoBoxDevice;
import com.jalrafen.stub.SdkServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The pill boxes over BLE: the SDK's device screens against the stand-in box and the SDK server's
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoBoxBleTest {

    /**
     * The box id in its textual colon form, used as the SDK's device id; it is a different value
     * from the BLE address each box is built with.
     */
    private static final String BOX_ID = "C0:FF:EE:00:00:01";
    /**
     * Created by the first register call and kept for the later tests of this class; q_ closes it
     * and sets it to null so the next register builds another.
     */
    private static SdkServer server;

    /**
     * Runs once after the whole class; the null check covers both a run in which no test
     * registered and the window after q_ closed the server.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Delegates to the shared helper in net.zalneria.app.Screens, so every wait in this class uses
     * the same time limit and polling.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        net.zalneria.app.Screens.waitFor(condition);
    }

    /** The SDK started by the app and registered for the account; a box switched on nearby. */
    private static MemoBoxDevice start(String account) throws Exception {
        // Registering first means the account's uid exists before the box is switched on, and the
        // pairing waits compare the box's uid with it.
        register(account);
        // Boxes built with this five-argument form are the ones whose tests do not expect protocol
        // version 2; f_, k_ and n_ add a trailing true for that.
        MemoBoxDevice box = new MemoBoxDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", BOX_ID, "MemoBox", 0);
        box.powerOn();
        return box;
    }

    /** The SDK started by the app and registered for the account. */
    private static void register(String account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK gets the scan, connect and fine-location permissions and a device with BLE
        // support before it starts scanning.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (server == null) {
            // The host comes from a string resource and the port from another that
            // Integer.parseInt turns into a number; a non-numeric port resource would throw here.
            server = new SdkServer(app.getString(R.string.app_cfg_svr__tcp_server_sdk),
                    Integer.parseInt(app.getString(R.string.ssl_tcp_port)));
        }
        // A resumed Activity exists before the SDK registers the account.
        Robolectric.buildActivity(Activity.class).setup();
        final String[] result = new String[1];
        // The listener writes a result once: "ok" on success, otherwise the failure's message. The
        // wait below polls for it, and the assert then turns any failure into the test's error.
        MemoSDK.getInstance().register(account, "key", new IMemo.IMemoRegisterListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onFailure(Throwable throwable) {
                result[0] = throwable.getMessage();
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertEquals("ok", result[0]);
    }

    /** The latest start of the given screen, from whichever screen started it. */
    static Intent started(final Class<? extends Activity> cls) throws Exception {
        // A one-element array lets the anonymous Callable store the intent it finds.
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                // Drains every intent started on the application, from any screen, and keeps only
                // the last one naming cls; the others are used up and lost to later calls.
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Lets the reads that follow a connection finish. */
    public static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The box's setting in the account's list on the server, or null. */
    static MemoBox.MemoBoxSetting serverSetting(String account) {
        // Server settings hold the box id in binary form, so each one is turned back into the
        // colon form before it is compared with BOX_ID.
        for (MemoBox.MemoBoxSetting setting : server.user(account).boxes) {
            if (MemoDeviceUtils.convertToDiviceId(setting.getMemoBoxId().toByteArray()).equals(BOX_ID)) {
                return setting;
            }
        }
        return null;
    }

    /** AddBoxActivity lists the box it finds, pairs it on the server and the box, and saves it. */
    public static MemoBoxDeviceEntity pair(final MemoBoxDevice box) throws Exception {
        return pair(box, BOX_ID);
    }

    /** AddBoxActivity once its list shows the one box it found. */
    private static AddBoxActivity addBoxScreenListingOne() throws Exception {
        // Built directly and not through open, so this screen never enters the opened list and is
        // not destroyed after the test.
        final AddBoxActivity screen = Robolectric.buildActivity(AddBoxActivity.class)
                .create().start().postCreate(null).resume().get();
        final ListView list = (ListView) screen.findViewById(R.id.ble_scan_device_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs exactly one listed row; a scan that listed two boxes would keep
                // it going until it times out.
                return list.getAdapter().getCount() == 1;
            }
        });
        return screen;
    }

    private static MemoBoxDeviceEntity pair(final MemoBoxDevice box, final String boxId) throws Exception {
        final AddBoxActivity screen = addBoxScreenListingOne();
        final ListView list = (ListView) screen.findViewById(R.id.ble_scan_device_list);
        // Tapping row 0 with a null view starts the pairing of the only box listed.
        list.performItemClick(null, 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ends as soon as the add screen starts another screen or the device is saved with
                // a nonzero uid on the box. Reading getNextStartedActivity here uses up that
                // start.
                return shadowOf(screen).getNextStartedActivity() != null
                        || BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(boxId) != null && box.getUid() != 0;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The box must carry this account's uid; a valid key is also required only for
                // BOX_ID, so the seven-day sets and the second box in h_ pass without it.
                return box.getUid() == BaseApplication.mQQCore.mAccountManager.getUid() && (box.isKeyValid() || !BOX_ID.equals(boxId));
            }
        });
        // Returns whatever entity the device manager now holds under the requested id.
        return BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(boxId);
    }

    @Test
    public void a_boxPairedFromAddBoxScreen() throws Exception {
        MemoBoxDevice box = start("ble-user-1");
        MemoBoxDeviceEntity saved = pair(box);
        // The name is the one the box was built with, so it came from the box through the scan.
        assertTrue(saved.isBind());
        assertEquals("MemoBox", saved.getName());
    }

    /**
     * Records every screen that open built, so destroyFinishedScreens can end the finished ones
     * after each test.
     */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    /** Opens the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The screen is taken through create, start, postCreate and resume, but not made visible;
        // there is no singleTask reuse, so each call builds a new instance.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
        opened.add(controller);
        return controller.get();
    }

    /** The screens a test finished go away, as the system ends them (their upgrade locks with them). */
    @After
    public void destroyFinishedScreens() {
        // Only screens already finishing are paused, stopped and destroyed; screens still open are
        // only forgotten when the list is cleared.
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    /** The screen's detail for the box, connected to it. */
    public static BoxDetailActivity detail(final MemoBoxDeviceEntity device) throws Exception {
        // The extra is named bleAddress, but it carries the device id in BOX_ID's form, not the
        // box's BLE address.
        final BoxDetailActivity screen = (BoxDetailActivity) open(new Intent(RuntimeEnvironment.getApplication(), BoxDetailActivity.class)
                .putExtra("bleAddress", device.getDeviceId()));
        // Connect is tapped only when the device is not already connected, because the screen may
        // have connected on its own.
        if (!device.isConnected()) {
            screen.findViewById(R.id.connect_btn).performClick();
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A disabled connect button is how the screen shows that it has taken the
                // connection, so the wait needs that as well as the entity's flag.
                return device.isConnected() && !screen.findViewById(R.id.connect_btn).isEnabled();
            }
        });
        return screen;
    }

    @Test
    public void b_boxRenamedAndUnboundFromDetail() throws Exception {
        final MemoBoxDevice box = start("ble-user-2");
        final MemoBoxDeviceEntity device = pair(box);
        final BoxDetailActivity screen = detail(device);

        screen.findViewById(R.id.box_name).performClick();
        // The name field starts the rename screen; open builds it from that intent, and the right
        // title button saves.
        Intent renameIntent = shadowOf(screen).getNextStartedActivity();
        Activity rename = open(renameIntent);
        ((EditText) rename.findViewById(R.id.edit)).setText("Kitchen box");
        rename.findViewById(R.id.title_tv_right).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs both the box's name and the saved entity's name, so the new name
                // has to reach the box and come back into the SDK.
                return "Kitchen box".equals(box.getName()) && "Kitchen box".equals(device.getName());
            }
        });

        // Lets the reads that follow the connection finish before the removal starts.
        settle();
        screen.findViewById(R.id.device_detail_delete).performClick();
        ((BaseDialog) ShadowDialog.getLatestDialog()).commit.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The box's uid drops to 0 and the entity's bound flag clears; after that the
                // manager has no device under BOX_ID.
                return box.getUid() == 0 && !device.isBind();
            }
        });
        assertEquals(null, BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(BOX_ID));
    }

    /** An every-day alarm in the app (the virtual box). */
    private static BoxAlarm appAlarm(String pillName) {
        // The alarm is added to the virtual box, the app's own list, which is later written to the
        // real box through UpdateAlarmToBoxActivity.
        MemoBoxDeviceEntity virtual = BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox();
        BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
        alarmEntity.initEveryDayAlarm(virtual.getDeviceId());
        BoxAlarmDescEntity pill = new BoxAlarmDescEntity();
        pill.desc = pillName;
        List<BoxAlarmDescEntity> pills = new ArrayList<BoxAlarmDescEntity>();
        pills.add(pill);
        BoxAlarm alarm = new BoxAlarm().setAlarm(alarmEntity).setAlarmDescList(pills);
        // appendBoxAlarm is expected to return 0 here; any other value fails the test.
        assertEquals(0, BaseApplication.mQQCore.mMemoBoxAlarmManager.appendBoxAlarm(virtual, alarm));
        return alarm;
    }

    @Test
    public void c_appAlarmsWrittenToTheBox() throws Exception {
        final MemoBoxDevice box = start("ble-user-3");
        // The alarm exists before the pairing, so the box starts with none and the update screen
        // has exactly one alarm to write.
        appAlarm("Aspirin");
        MemoBoxDeviceEntity device = pair(box);
        detail(device);

        Activity update = open(new Intent(RuntimeEnvironment.getApplication(), UpdateAlarmToBoxActivity.class)
                .putExtra("bleAddress", BOX_ID));
        update.findViewById(R.id.btn_updatebox).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getAlarms().size() == 1;
            }
        });
        // entry: sense begin, alarm begin (u32 little-endian), repeat every day
        byte[] entry = box.getAlarms().get(0);
        // With little-endian order, the first getInt skips bytes 0 to 3, the second reads bytes 4
        // to 7 as the alarm begin, and entry[8] holds the repeat value that must be 1.
        ByteBuffer buf = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
        buf.getInt();
        BoxAlarm onBox = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList(BOX_ID).get(0);
        assertEquals(onBox.getAlarm().getTimeAlarmBeg(), buf.getInt());
        assertEquals(1, entry[8]);
        assertEquals("Aspirin", onBox.getAlarmDescList().get(0).desc);
    }

    @Test
    public void d_doseTakenOnTheBoxBecomesARecord() throws Exception {
        final MemoBoxDevice box = start("ble-user-4");
        MemoBoxDeviceEntity device = pair(box);
        detail(device);
        // Settling first means the dose below arrives after the connection's startup reads have
        // finished.
        settle();

        // The dose time is in seconds since the epoch, one minute ago.
        box.takeDose((int) (System.currentTimeMillis() / 1000) - 60);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server's one record and an empty record store on the box together show that
                // the record was uploaded and the box was told it could drop it.
                return server.user("ble-user-4").records.size() == 1 && box.getRecordCount() == 0;
            }
        });
        List<BoxRecord> records = BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList();
        assertEquals(1, records.size());
        assertEquals(BOX_ID, records.get(0).getDeviceId());
        // The server stores the box id in binary form; converting it back must give BOX_ID.
        assertEquals(BOX_ID, MemoDeviceUtils.convertToDiviceId(
                server.user("ble-user-4").records.get(0).getMemoBoxId().toByteArray()));
    }

    @Test
    public void e_smartModeAndMisplaceLocationsFromDeviceMore() throws Exception {
        final MemoBoxDevice box = start("ble-user-5");
        final MemoBoxDeviceEntity device = pair(box);
        GeofenceInfo home = new GeofenceInfo();
        home.requestId = "home-1";
        home.deviceId = BOX_ID;
        home.name = "Home";
        home.latitude = 52.52;
        home.longitude = 13.40;
        home.radius = 100;
        // Saving a geofence for the box before its screens open is what the misplace count below
        // is expected to reflect.
        BaseApplication.mQQCore.mMemoBoxMapsLocationManager.saveGeofences(home);

        BoxDetailActivity screen = detail(device);
        screen.findViewById(R.id.more).performClick();
        Activity more = open(shadowOf(screen).getNextStartedActivity());
        assertEquals(DeviceMoreActivity.class, more.getClass());
        // The misplace count shows as visible because of the geofence saved above.
        assertEquals(View.VISIBLE, more.findViewById(R.id.misplace_count).getVisibility());

        ((CompoundButton) more.findViewById(R.id.smart_mode_switch)).setChecked(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MemoBox.MemoBoxSetting setting = serverSetting("ble-user-5");
                // Bit 0 of the server's option word is the one this test watches for smart mode;
                // the wait ends once the server holds it set.
                return setting != null && (setting.getOption() & 1) != 0;
            }
        });
        assertTrue(device.isSmartMode());

        more.findViewById(R.id.misplace_layout).performClick();
        Activity locations = open(shadowOf(more).getNextStartedActivity());
        assertEquals(BoxLocationsActivity.class, locations.getClass());
        ListView list = (ListView) locations.findViewById(R.id.box_location_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The first row of the locations list must be the geofence saved at the start of this
        // test.
        assertEquals("Home", ((GeofenceInfo) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void f_v2BoxPairedTakesAlarmsAndSendsDoses() throws Exception {
        register("ble-user-6");
        // The trailing true builds the box whose pairing is expected to report protocol version 2.
        final MemoBoxDevice box = new MemoBoxDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:66", BOX_ID, "MemoBox", 0, true);
        box.powerOn();
        appAlarm("Ibuprofen");
        final MemoBoxDeviceEntity device = pair(box);
        assertEquals(2, device.getProtocolVersion());
        detail(device);
        // The battery value is read during the connection that detail waits for, so it can be
        // checked at once.
        assertEquals(3000, device.getBatteryVol());

        open(new Intent(RuntimeEnvironment.getApplication(), UpdateAlarmToBoxActivity.class)
                .putExtra("bleAddress", BOX_ID)).findViewById(R.id.btn_updatebox).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getAlarms().size() == 1;
            }
        });
        BoxAlarm onBox = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarmList(BOX_ID).get(0);
        // getInt(4) is an absolute read of bytes 4 to 7, the same alarm-begin field that c_ reads
        // after skipping the first int.
        assertEquals(onBox.getAlarm().getTimeAlarmBeg(),
                ByteBuffer.wrap(box.getAlarms().get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt(4));

        box.takeDose((int) (System.currentTimeMillis() / 1000) - 60);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("ble-user-6").records.size() == 1 && box.getRecordCount() == 0;
            }
        });
        assertEquals(1, BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList().size());
    }

    /** A seven-day set switched on, made known to the server, paired from Monday's box. */
    private static List<MemoBoxDevice> sevenDayBoxes(String firmware) throws Exception {
        // Seven boxes for days 1 to 7, with ids ending 07:01 to 07:07 and addresses ending 77:01
        // to 77:07; each shares set number 7001, has battery 4000 and runs the given firmware.
        List<MemoBoxDevice> boxes = new ArrayList<MemoBoxDevice>();
        List<ByteString> ids = new ArrayList<ByteString>();
        for (int day = 1; day <= 7; day++) {
            String id = "C0:FF:EE:00:07:0" + day;
            MemoBoxDevice box = new MemoBoxDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:77:0" + day, id, "Week", day, true);
            box.setFirmware(firmware);
            box.setSetNo(7001);
            box.setBattery(4000);
            box.powerOn();
            boxes.add(box);
            ids.add(ByteString.copyFrom(MemoDeviceUtils.convertToBinDeviceId(id)));
        }
        // The server learns the set's seven binary ids under 7001 before pairing, so the pairing
        // can link all seven.
        server.addSevenBoxSet(7001, ids);

        // only Monday's box is listed; pairing it pairs the set, bound with the set's number
        final MemoBoxDevice monday = boxes.get(0);
        MemoBoxDeviceEntity set = pair(monday, "C0:FF:EE:00:07:01");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Monday's box must end up holding the set number 7001 as its owner key before the
                // set counts as bound.
                return monday.getOwnerKey() == 7001;
            }
        });
        // Pairing one day's box returns the set entity, not a single-box entity.
        assertTrue(set instanceof MemoBoxSevenSetDeviceEntity);
        return boxes;
    }

    @Test
    public void g_sevenDayBoxListAndDayDetail() throws Exception {
        register("ble-user-7");
        List<MemoBoxDevice> boxes = sevenDayBoxes("1.1.6.5");
        MemoBoxDeviceEntity set = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice("C0:FF:EE:00:07:01");

        BoxDetailActivity detail = (BoxDetailActivity) open(new Intent(RuntimeEnvironment.getApplication(), BoxDetailActivity.class)
                .putExtra("bleAddress", set.getDeviceId()));
        detail.findViewById(R.id.sevenbox).performClick();
        Activity list = open(shadowOf(detail).getNextStartedActivity());
        ListView days = (ListView) list.findViewById(R.id.listview);
        // The day list has one row per box, seven rows.
        assertEquals(7, days.getAdapter().getCount());

        // Wednesday's box: connected when its screen opens, then pinged
        days.getAdapter().getView(2, null, days).performClick();
        // Row index 2 matches boxes.get(2), the third day's box.
        final Activity day = open(shadowOf(list).getNextStartedActivity());
        assertEquals(SevenBoxDetailActivity.class, day.getClass());
        final MemoBoxDevice wednesday = boxes.get(2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wednesday.isConnected() && !day.findViewById(R.id.connect_btn).isEnabled();
            }
        });
        // The box was built with battery 4000, and the day screen is expected to show it as
        // "100%".
        assertEquals("100%", ((TextView) day.findViewById(R.id.txt_battery)).getText().toString());
        day.findViewById(R.id.ping_btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wednesday.getPings() == 1;
            }
        });

        // a status whose tail after the 47 fixed bytes holds only the weekday and the set number
        ByteBuffer status = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        // The fixed part is 4 (time) + 2 (battery 3900) + 1 + 16 (firmware) + 20 (name) + 4 (60) =
        // 47 bytes; the tail's weekday byte (bit 2 set) and set number (4 bytes) make 52, the size
        // allocated.
        status.putInt((int) (System.currentTimeMillis() / 1000)).putShort((short) 3900).put((byte) 0)
                .put(Arrays.copyOf("1.1.6.5".getBytes("US-ASCII"), 16)).put(Arrays.copyOf("Week".getBytes("US-ASCII"), 20))
                .putInt(60).put((byte) (1 << 2)).putInt(7001);
        // The payload is framed the v2 way and sent in pieces, so the SDK has to rebuild the
        // message before it can parse it.
        wednesday.sendPieces(wednesday.frameV2(0x6b79, 0, status.array()));
        final MemoBoxDeviceEntity wednesdayEntity = ((MemoBoxSevenSetDeviceEntity) set).getDevice(2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the third day's entity shows the battery value 3900 from the
                // status; the set number below must also read back as 7001.
                return wednesdayEntity.getDeviceStatusInfo().getCurrent_bat() == 3900;
            }
        });
        assertEquals(7001, wednesdayEntity.getDeviceStatusInfo().getMiniSevenStatusEntry().getSet_no());
    }

    /**
     * The detail of the paired box, which another phone binds while this one is away: the detail
     * asks to pair it again, the user agrees and the force pairing screen opens.
     */
    private static Activity forcePairingScreen(MemoBoxDevice box, final MemoBoxDeviceEntity device) throws Exception {
        // The first connection marks the box as this phone's before it goes away.
        detail(device);
        settle();
        // while this phone is away, another phone binds the box
        box.powerOff();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !device.isConnected();
            }
        });
        // Bound to another uid while switched off, so the next connection finds the box owned
        // elsewhere.
        box.boundElsewhere(99999);
        box.powerOn();
        // A second detail screen is opened; it connects and then asks about pairing again.
        detail(device);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof BaseDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ((BaseDialog) ShadowDialog.getLatestDialog()).commit.performClick();
        // Confirming the question starts ForceParingActivity; started takes the newest start of it
        // from any screen.
        return open(started(ForceParingActivity.class));
    }

    @Test
    public void h_boxBoundByAnotherPhoneIsPairedAgainFromForcePairing() throws Exception {
        final MemoBoxDevice box = start("ble-user-8");
        final MemoBoxDeviceEntity device = pair(box);
        forcePairingScreen(box, device);

        // Holding the key on the box is what the force pairing waits for before it rebinds.
        box.longPressKey();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The box must carry this account's uid again and the entity must be permitted;
                // the detail screen then starts once more.
                return box.getUid() == BaseApplication.mQQCore.mAccountManager.getUid() && device.isPermitted();
            }
        });
        started(BoxDetailActivity.class);
    }

    /** Counts the long presses of a box's key that the SDK hears. */
    public static class KeyPresses {
        /**
         * Incremented by the event bus on each DeviceKeyLongPressedEvent while this object is
         * registered.
         */
        int count;

        @Subscribe
        public void on(DeviceKeyLongPressedEvent event) {
            count++;
        }
    }

    /** The phone's Bluetooth switched on or off, as the system tells the app. */
    private static void bluetooth(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // The adapter's state changes first and the broadcast follows, so code that reads the
        // adapter on hearing the broadcast sees the new state.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    @Test
    public void h_forcePairingLeftWhileItsBindWaitsForTheBoxShowsNoFailure() throws Exception {
        // Uses its own account and a second box id, so the unanswered question from the previous
        // test's box plays no part.
        register("ble-user-18");
        // a box of its own: the app does not ask again about h_'s box, whose question is never dismissed
        final MemoBoxDevice box = new MemoBoxDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:AA", "C0:FF:EE:00:00:02", "MemoBox", 0);
        box.powerOn();
        final MemoBoxDeviceEntity device = pair(box, "C0:FF:EE:00:00:02");
        Activity force = forcePairingScreen(box, device);
        // Keeps the question dialog shown by forcePairingScreen, so the end of the test can check
        // that no newer dialog has appeared.
        final Dialog asked = ShadowDialog.getLatestDialog();
        // the phone's Bluetooth goes off and on again, and the app connects the box anew
        bluetooth(false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !box.isConnected();
            }
        });
        bluetooth(true);
        // the user holds the box's key while it connects: the bind waits for the connection
        KeyPresses presses = new KeyPresses();
        EventBus.defaultBus().register(presses);
        // Presses the key and runs one main-thread task per step until the SDK reports a long
        // press, giving up after 1000 steps; the press therefore lands while the box is still
        // reconnecting.
        for (int step = 0; presses.count == 0; step++) {
            assertTrue(step < 1000);
            box.longPressKey();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        EventBus.defaultBus().unregister(presses);
        // The press was heard before the connection came back, so the bind is left waiting for it.
        assertTrue(!device.isConnected());
        // then leaves: Back ends the connection and with it the bind, and the closed screen shows no failure
        force.onBackPressed();
        settle();
        // The newest dialog is still the question kept above, so leaving showed no failure dialog.
        assertSame(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void i_lidEventsLongerThanANotificationAreReadWhole() throws Exception {
        final MemoBoxDevice box = start("ble-user-9");
        MemoBoxDeviceEntity device = pair(box);
        detail(device);
        settle();

        // three doses: six lid events, 31 bytes, more than one notification carries
        int now = (int) (System.currentTimeMillis() / 1000);
        // Three doses at three, two and one hours ago, in epoch seconds.
        box.takeDoses(now - 3 * 3600, now - 2 * 3600, now - 3600);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs all three records on the server and the box's store empty, so
                // every event had to be read in full and acknowledged.
                return server.user("ble-user-9").records.size() == 3 && box.getRecordCount() == 0;
            }
        });
        assertEquals(3, BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList().size());
    }

    @Test
    public void j_firmwareUpdatedFromTheUpgradeScreen() throws Exception {
        final MemoBoxDevice box = start("ble-user-10");
        MemoBoxDeviceEntity device = pair(box);
        BoxDetailActivity screen = detail(device);
        settle();
        // a stand-in image names its version at its start; five blocks, the last one short
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        System.arraycopy("2.6.2\0".getBytes("US-ASCII"), 0, image, 0, 6);
        server.addFirmware("2.6.2", image);

        screen.findViewById(R.id.software).performClick();
        final Activity upgrade = open(shadowOf(screen).getNextStartedActivity());
        assertEquals(MemoUpgradeCheckerActivity.class, upgrade.getClass());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The checker shows the upgrade button and the new version only after asking the
                // server for firmware.
                return upgrade.findViewById(R.id.upgrade_button).getVisibility() == View.VISIBLE
                        && ((TextView) upgrade.findViewById(R.id.version)).getText().toString().contains("2.6.2");
            }
        });
        settle(); // the detail screen takes its next tap after half a second
        // the user cancels at once with Back, opens the screen again and taps upgrade, all before
        // the main thread hears of the cancel: that tap must not leave an upgrade waiting for nothing
        upgrade.findViewById(R.id.upgrade_button).performClick();
        upgrade.onBackPressed();
        ((BaseDialog) ShadowDialog.getLatestDialog()).commit.performClick();
        // The detail's software button starts a second checker screen; settle above let the detail
        // take this tap.
        screen.findViewById(R.id.software).performClick();
        final Activity again = open(shadowOf(screen).getNextStartedActivity());
        again.findViewById(R.id.upgrade_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second screen's check finishes, with its progress bar gone and its button
                // shown again, before the real upgrade tap.
                return again.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                        && again.findViewById(R.id.upgrade_button).getVisibility() == View.VISIBLE;
            }
        });
        settle();
        again.findViewById(R.id.upgrade_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2.6.2".equals(box.getFirmware()) && again.isFinishing();
            }
        });
        // Only the first 1000 bytes of the box's image are compared, since the box may hold more
        // than was sent.
        assertArrayEquals(image, Arrays.copyOf(box.getImage(), image.length));
        // The success toast is looked up through the first upgrade screen, which is only used to
        // reach the string resource.
        assertEquals(upgrade.getString(R.string.activity_upgrade_force__success), ShadowToast.getTextOfLatestToast());
    }

    /** Counts the protocol errors the SDK reports. */
    public static class ProtocolErrors {
        /**
         * Incremented by the event bus on each ProtocolAnalysisiErrorEvent while this object is
         * registered.
         */
        int count;

        @Subscribe
        public void on(ProtocolAnalysisiErrorEvent event) {
            count++;
        }
    }

    @Test
    public void k_v2FrameRules() throws Exception {
        register("ble-user-11");
        final MemoBoxDevice box = new MemoBoxDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:77", BOX_ID, "MemoBox", 0, true);
        box.powerOn();
        detail(pair(box));
        settle();
        final ProtocolErrors errors = new ProtocolErrors();
        EventBus.defaultBus().register(errors);

        // a message must start with its 8-byte head
        box.sendPieces(new byte[]{(byte) 0xfe, 1, 0, 40, 0x27});
        settle();
        // Five bytes are fewer than the 8-byte head, so the SDK reports one error.
        assertEquals(1, errors.count);
        // an unknown command is let pass without a word
        box.sendPieces(box.frameV2(0x6b7f, 0, new byte[4]));
        settle();
        // The count stays at 1, so an unknown command raises no error.
        assertEquals(1, errors.count);
        // a head whose magic is not 0xFE is reported
        byte[] badMagic = box.frameV2(0x6b71, 0, new byte[0]);
        // Replacing byte 0 breaks only the magic of an otherwise well-formed frame, and the count
        // rises to 2.
        badMagic[0] = 0x7e;
        box.sendPieces(badMagic);
        settle();
        assertEquals(2, errors.count);
        EventBus.defaultBus().unregister(errors);

        // after all of them, lid events still arrive whole and are acknowledged
        box.takeDose((int) (System.currentTimeMillis() / 1000) - 60);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The same record and acknowledgement check as in d_, now run after the malformed
                // frames.
                return server.user("ble-user-11").records.size() == 1 && box.getRecordCount() == 0;
            }
        });
    }

    /** The set's upgrade screen, opened from its detail's software button, offering the new version. */
    private static Activity sevenDayUpgradeScreen() throws Exception {
        // The detail screen is opened for Monday's id, which is the set's device id.
        BoxDetailActivity detail = (BoxDetailActivity) open(new Intent(RuntimeEnvironment.getApplication(), BoxDetailActivity.class)
                .putExtra("bleAddress", "C0:FF:EE:00:07:01"));
        detail.findViewById(R.id.software).performClick();
        final Activity upgrade = open(shadowOf(detail).getNextStartedActivity());
        assertEquals(MemoSevenUpgradeCheckerActivty.class, upgrade.getClass());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button shows once the checker has found a newer version on the server.
                return upgrade.findViewById(R.id.upgrade_button).getVisibility() == View.VISIBLE;
            }
        });
        return upgrade;
    }

    @Test
    public void l_sevenDayBoxesUpdatedFromTheirUpgradeScreen() throws Exception {
        register("ble-user-12");
        final List<MemoBoxDevice> boxes = sevenDayBoxes("1.1.6.5");
        byte[] image = new byte[700];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 13);
        }
        System.arraycopy("1.1.6.6\0".getBytes("US-ASCII"), 0, image, 0, 8);
        server.addFirmware("1.1.6.6", image);

        final Activity upgrade = sevenDayUpgradeScreen();
        upgrade.findViewById(R.id.upgrade_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs every one of the seven boxes on the new firmware, then the screen
                // finishing.
                for (MemoBoxDevice box : boxes) {
                    if (!"1.1.6.6".equals(box.getFirmware())) {
                        return false;
                    }
                }
                return upgrade.isFinishing();
            }
        });
        // One box's image, the fourth in the list, is compared byte by byte against the first 700
        // bytes sent.
        assertArrayEquals(image, Arrays.copyOf(boxes.get(3).getImage(), image.length));
    }

    @Test
    public void m_oldBoxMustBeUpdatedFromTheForcedUpgradeScreen() throws Exception {
        register("ble-user-13");
        final MemoBoxDevice box = new MemoBoxDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:88", BOX_ID, "MemoBox", 0);
        // At 2.3.2 the SDK opens the forced upgrade screen right after pairing, without a tap.
        box.setFirmware("2.3.2");
        box.powerOn();
        pair(box);

        // below the version every such box must run: the forced screen, with the firmware the SDK carries
        final Activity upgrade = open(started(MemoUpgradeActivity.class));
        upgrade.findViewById(R.id.upgrade_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2.4.2.1".equals(box.getFirmware()) && upgrade.isFinishing();
            }
        });
        assertEquals(upgrade.getString(R.string.activity_upgrade_force__success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void n_boxOfAnotherPhoneForcePairedFromAddBoxScreen() throws Exception {
        register("ble-user-14");
        final MemoBoxDevice box = new MemoBoxDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:99", BOX_ID, "MemoBox", 0, true);
        // Bound elsewhere before it is switched on, so the very first pairing meets another owner.
        box.boundElsewhere(99999);
        box.powerOn();
        final AddBoxActivity screen = addBoxScreenListingOne();
        final ListView list = (ListView) screen.findViewById(R.id.ble_scan_device_list);
        // the box answers that another phone owns it: pairing asks first, then waits for its key
        list.performItemClick(null, 0, 0);
        ((BaseDialog) ShadowDialog.getLatestDialog()).commit.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.isConnected();
            }
        });
        // Settling lets the reads that follow the connection finish before the key is held.
        settle();
        box.longPressKey();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getUid() == BaseApplication.mQQCore.mAccountManager.getUid() && box.isKeyValid();
            }
        });
        started(BoxDetailActivity.class);
        // The device is saved as bound once the detail screen has started.
        assertTrue(BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(BOX_ID).isBind());
    }

    @Test
    public void o_oldSevenDayBoxesMustBeUpdatedFromTheirForcedScreen() throws Exception {
        register("ble-user-15");
        final List<MemoBoxDevice> boxes = sevenDayBoxes("1.0.6.3");
        // today's box connects: below the version such boxes must run, the forced screen opens
        open(new Intent(RuntimeEnvironment.getApplication(), BoxDetailActivity.class)
                .putExtra("bleAddress", "C0:FF:EE:00:07:01"));
        final Activity upgrade = open(started(MemoSevenUpgradeActivity.class));
        upgrade.findViewById(R.id.upgrade_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (MemoBoxDevice box : boxes) {
                    if (!"1.1.6.5".equals(box.getFirmware())) {
                        return false;
                    }
                }
                return upgrade.isFinishing();
            }
        });
    }

    @Test
    public void p_sevenDayDayWithoutABoxOpensFromTheList() throws Exception {
        register("ble-user-16");
        // a seven-day box whose set the server does not know: only Monday's box is paired
        MemoBoxDevice monday = new MemoBoxDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:78:01", "C0:FF:EE:00:08:01", "Week", 1, true);
        monday.setFirmware("1.1.6.5");
        monday.powerOn();
        // The server has no set for these ids, yet pairing Monday's box still yields a seven-day
        // set entity.
        MemoBoxDeviceEntity set = pair(monday, "C0:FF:EE:00:08:01");
        assertTrue(set instanceof MemoBoxSevenSetDeviceEntity);

        BoxDetailActivity detail = (BoxDetailActivity) open(new Intent(RuntimeEnvironment.getApplication(), BoxDetailActivity.class)
                .putExtra("bleAddress", set.getDeviceId()));
        detail.findViewById(R.id.sevenbox).performClick();
        Activity list = open(shadowOf(detail).getNextStartedActivity());
        ListView days = (ListView) list.findViewById(R.id.listview);
        // Tuesday has no box: its screen opens, and Connect does nothing
        days.getAdapter().getView(1, null, days).performClick();
        // Row index 1 is the second day, and no box exists for it.
        Activity day = open(shadowOf(list).getNextStartedActivity());
        assertEquals(SevenBoxDetailActivity.class, day.getClass());
        day.findViewById(R.id.connect_btn).performClick();
        // Connect with no box behind it leaves the screen open.
        assertTrue(!day.isFinishing());
    }

    @Test
    public void q_boxRemovalFailingWithoutTheServerKeepsTheDetail() throws Exception {
        final MemoBoxDevice box = start("ble-user-17");
        final MemoBoxDeviceEntity device = pair(box);
        final BoxDetailActivity screen = detail(device);
        settle();
        // the server is gone when the removal is confirmed: the unbind ends in an error
        server.close();
        // Setting the field to null also makes stopServer skip a second close and makes the next
        // register build a new server.
        server = null; // a later test starts another
        screen.findViewById(R.id.device_detail_delete).performClick();
        ((BaseDialog) ShadowDialog.getLatestDialog()).commit.performClick();
        // After the confirmation, the newest dialog is the loading one that the removal shows
        // while it runs.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        // The failed unbind keeps the detail screen open and the device bound.
        assertTrue(!screen.isFinishing() && device.isBind());
    }

    @Test
    public void r_sevenDayUpgradeWithABoxSwitchedOffEndsInTheFailureMessage() throws Exception {
        register("ble-user-19");
        final List<MemoBoxDevice> boxes = sevenDayBoxes("1.1.6.5");
        // All zero except the 8-byte version at the start, which is enough for the server to offer
        // 1.1.6.6.
        byte[] image = new byte[700];
        System.arraycopy("1.1.6.6\0".getBytes("US-ASCII"), 0, image, 0, 8);
        server.addFirmware("1.1.6.6", image);

        final Activity upgrade = sevenDayUpgradeScreen();
        // Sunday's box is switched off: the other six are updated, it is not found
        boxes.get(6).powerOff();
        upgrade.findViewById(R.id.upgrade_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the first six boxes are checked.
                for (MemoBoxDevice box : boxes.subList(0, 6)) {
                    if (!"1.1.6.6".equals(box.getFirmware())) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Moves the main looper 30 seconds ahead in one step, so the search for the switched-off
        // box gives up without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the search for it gives up
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return upgrade.isFinishing();
            }
        });
        // The failed upgrade ends with the upgrade_error toast as the screen finishes.
        assertEquals(upgrade.getString(R.string.upgrade_error), ShadowToast.getTextOfLatestToast());
    }
}
