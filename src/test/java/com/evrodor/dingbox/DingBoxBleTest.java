package com.evrodor.dingbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.modle.DingBoxInfo;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.bean.BoxDrugPlan;
import com.evrodor.boxble.order.bean.BoxSettingInfo;
import com.evrodor.boxble.order.command.AudioSwitcherCommand;
import com.evrodor.boxble.order.command.BindBoxOrderCommand;
import com.evrodor.boxble.order.command.ClearAudioOrderCommand;
import com.evrodor.boxble.order.command.ClearMedPlanOrderCommand;
import com.evrodor.boxble.order.command.ClearMedRecordOrderCommand;
import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.FindBoxOrderCommand;
import com.evrodor.boxble.order.command.GetBoxInfoOrderCommand;
import com.evrodor.boxble.order.command.GetBoxSoftHardwareVersionCommand;
import com.evrodor.boxble.order.command.LargeDataNotifyCommand;
import com.evrodor.boxble.order.command.NotifyCommand;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.ScanDevicesCommand;
import com.evrodor.boxble.order.command.SendAudioFileCommand;
import com.evrodor.boxble.order.command.SendMedPlanOrderCommand;
import com.evrodor.boxble.order.command.SettingOrderCommand;
import com.evrodor.boxble.order.command.SyncMedRecordOrderCommand;
import com.evrodor.boxble.order.command.UnBindDeviceCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;
import com.evrodor.stub.DingBoxDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Ding box jobs over BLE, sent the way the SDK's screens and processers send them: through
 * BoxManager.getInstance(..).connect(..) and getService().sendCommand(..), to the stand-in box.
 * The SDK is a library, so a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingBoxBleTest {
    private static final String ADDRESS = "C0:11:22:33:44:55";
    private static final String USER_TOKEN = "U7x3k9Qa";
    private static final String BOX_TOKEN = "B4m8Zt2w";

    private Application app;
    private DingBoxDevice box;
    private DingBoxService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ReflectionHelpers.setStaticField(BoxManager.class, "instance", null);
        box = new DingBoxDevice(app, ADDRESS);
        box.powerOn();
        // the system side of bindService: the service the intent names
        DingBoxService created = Robolectric.setupService(DingBoxService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DingBoxService.class),
                created.onBind(new Intent(app, DingBoxService.class)));
        final boolean[] bound = {false};
        BoxManager.getInstance(app).connect(new BoxManager.LauchSDKListener() {
            @Override
            public void onBindStart() {
            }

            @Override
            public void onBindSuccess() {
                bound[0] = true;
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bound[0];
            }
        });
        service = BoxManager.getInstance(app).getService();
    }

    @Test
    public void scanAndConnect() throws Exception {
        final List<BTDevice> found = new ArrayList<>();
        final List<BTDevice> finished = new ArrayList<>();
        service.sendCommand(new ScanDevicesCommand(new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {
            @Override
            public void onDeviceFound(BTDevice device) {
                found.add(device);
            }

            @Override
            public void onScanFinished(List<BTDevice> devices) {
                finished.addAll(devices);
            }

            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onError(int code) {
                fail("scan error " + code);
            }

            @Override
            public void onComplete() {
            }
        }));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !found.isEmpty();
            }
        });
        service.getBleManager().stopScan();
        assertEquals(1, finished.size());
        BTDevice device = found.get(0);
        assertTrue(device.getName().startsWith("DingBox"));
        assertEquals("C01122334455", device.getConfigInfo().getHwid());
        assertEquals("00", device.getConfigInfo().getBindingFlag());

        assertTrue(send(new ProbeFactory<String>() {
            public BaseCommand make(Probe<String> p) {
                return new ConnectCommand(ADDRESS, box.getName(), p);
            }
        }).ok());
        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new NotifyCommand(p);
            }
        }).data);
        assertTrue(service.isConnected());
        assertTrue(box.isConnected());
    }

    @Test
    public void bindAndUnbind() throws Exception {
        connectBox();
        DingBoxInfo info = send(new ProbeFactory<DingBoxInfo>() {
            public BaseCommand make(Probe<DingBoxInfo> p) {
                return new GetBoxInfoOrderCommand(p);
            }
        }).data;
        assertTrue(info.toString().contains("firmwareVersion='0c'"));

        BoxSettingInfo settings = bind(BOX_TOKEN).data;
        assertEquals(10, settings.getNormalInterval());
        assertEquals(20, settings.getEarlyTime());
        assertTrue(box.isBound());
        assertEquals(BOX_TOKEN, box.getBoxToken());
        assertEquals(USER_TOKEN, box.getUserToken());

        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new UnBindDeviceCommand(BOX_TOKEN, p);
            }
        }).data);
        assertFalse(box.isBound());
    }

    @Test
    public void sendMedicinePlan() throws Exception {
        connectBox();
        bind(BOX_TOKEN);
        assertTrue(sendPlan().ok());
        assertEquals(Arrays.asList(101, 102), box.getPlanItemIds());
    }

    @Test
    public void syncTakenRecords() throws Exception {
        connectBox();
        bind(BOX_TOKEN);
        sendPlan();
        // the doses are taken while the phone is away; the app syncs on its next connection
        service.disconnect();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !box.isConnected() && !service.getBleManager().hasService(DingOrderSupport.SERVICE_UUID);
            }
        });
        int planTime = (int) (new BoxDrugPlan().parseTime("2026-12-17 08:00") / 1000);
        assertEquals(2, box.takeDoses(planTime + 300));
        connectBox();

        List<String> records = send(new ProbeFactory<ArrayList<String>>() {
            public BaseCommand make(Probe<ArrayList<String>> p) {
                return new SyncMedRecordOrderCommand(p);
            }
        }).data;
        assertEquals(2, records.size());
        assertEquals(101, BLETools.hexToInt(records.get(0).substring(0, 8)));
        assertEquals(planTime, BLETools.hexToInt(records.get(0).substring(8, 16)));
        assertEquals(planTime + 300, BLETools.hexToInt(records.get(1).substring(16, 24)));

        assertTrue(send(new ProbeFactory<String>() {
            public BaseCommand make(Probe<String> p) {
                return new ClearMedRecordOrderCommand(p);
            }
        }).ok());
        assertEquals(0, box.getRecordCount());
    }

    @Test
    public void readBattery() throws Exception {
        connectBox();
        box.setBatteryLevel(64);
        BoxBatteryInfo info = send(new ProbeFactory<BoxBatteryInfo>() {
            public BaseCommand make(Probe<BoxBatteryInfo> p) {
                return new ReadBatteryInfoOrderCommand(1, p);
            }
        }).data;
        assertEquals(64, info.getBatteryLevel());
        assertEquals(2, info.getChargeStatus());
    }

    @Test
    public void changeSettings() throws Exception {
        connectBox();
        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new SettingOrderCommand(10, 20, 20, 3, p);
            }
        }).data);
        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new AudioSwitcherCommand(false, p);
            }
        }).ok());
        assertArrayEquals(new int[]{10, 20, 20, 3, 0}, box.getSettings());
    }

    @Test
    public void findBox() throws Exception {
        connectBox();
        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new FindBoxOrderCommand(p);
            }
        }).data);
        assertEquals(1, box.getFindCount());
    }

    @Test
    public void readFirmwareVersion() throws Exception {
        connectBox();
        box.setFirmware(1, 3);
        int[] version = send(new ProbeFactory<int[]>() {
            public BaseCommand make(Probe<int[]> p) {
                return new GetBoxSoftHardwareVersionCommand(p);
            }
        }).data;
        assertArrayEquals(new int[]{13, 3}, version);
    }

    @Test
    public void uploadReminderVoice() throws Exception {
        connectBox();
        final byte[] voice = new byte[700];
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (byte) (i * 7);
        }
        final File file = new File(app.getFilesDir(), "3.pcm");
        FileOutputStream out = new FileOutputStream(file);
        out.write(voice);
        out.close();

        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new LargeDataNotifyCommand(p);
            }
        }).data);
        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new ClearAudioOrderCommand(3, p);
            }
        }).data);
        final int[] total = {0};
        Probe<Object> upload = send(new ProbeFactory<Object>() {
            public BaseCommand make(final Probe<Object> p) {
                return new SendAudioFileCommand(file.getPath(), 3, new SendAudioFileCommand.SendAudioFileListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onTotalPackages(int size) {
                        total[0] = size;
                    }

                    @Override
                    public void onProgress(int size) {
                    }

                    @Override
                    public void onSuccess(Object data) {
                        p.onSuccess(data);
                    }

                    @Override
                    public void onError(int code) {
                        p.onError(code);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }
        });
        assertEquals(Boolean.TRUE, upload.data);
        assertTrue(total[0] > 1);
        assertArrayEquals(voice, box.getVoice(3));
    }

    @Test
    public void clearPlan() throws Exception {
        connectBox();
        bind(BOX_TOKEN);
        sendPlan();
        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new ClearMedPlanOrderCommand(p);
            }
        }).data);
        assertTrue(box.getPlanItemIds().isEmpty());
    }

    @Test
    public void boxPushIsBroadcast() throws Exception {
        connectBox();
        box.setBatteryLevel(12);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if ("dingboxmsg_push".equals(intent.getAction()) && intent.getIntExtra("type", 0) == 8) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    //==============================  reply checks  ==============================

    @Test
    public void refusedBindReachesOnError() throws Exception {
        connectBox();
        send(new ProbeFactory<BoxSettingInfo>() {
            public BaseCommand make(Probe<BoxSettingInfo> p) {
                return new BindBoxOrderCommand("OtherUsr", "OtherTkn", 1797000000, p);
            }
        });
        assertEquals(6, bind(BOX_TOKEN).error);
        assertEquals("OtherTkn", box.getBoxToken());
    }

    @Test
    public void refusedUnbindReachesOnError() throws Exception {
        connectBox();
        bind(BOX_TOKEN);
        assertEquals(10, send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new UnBindDeviceCommand("StaleTkn", p);
            }
        }).error);
        assertTrue(box.isBound());
    }

    //==============================  helpers  ==============================

    private void connectBox() throws Exception {
        assertTrue(send(new ProbeFactory<String>() {
            public BaseCommand make(Probe<String> p) {
                return new ConnectCommand(ADDRESS, box.getName(), p);
            }
        }).ok());
        assertTrue(send(new ProbeFactory<Boolean>() {
            public BaseCommand make(Probe<Boolean> p) {
                return new NotifyCommand(p);
            }
        }).ok());
    }

    private Probe<BoxSettingInfo> bind(final String boxToken) throws Exception {
        return send(new ProbeFactory<BoxSettingInfo>() {
            public BaseCommand make(Probe<BoxSettingInfo> p) {
                return new BindBoxOrderCommand(USER_TOKEN, boxToken, 1797000000, p);
            }
        });
    }

    private Probe<String> sendPlan() throws Exception {
        final ArrayList<BoxDrugPlan> plans = new ArrayList<>();
        for (int id = 101; id <= 102; id++) {
            BoxDrugPlan plan = new BoxDrugPlan();
            plan.setItemId(id);
            plan.setRecordCount(14);
            plan.setLoopTime(1);
            plan.setMdctDays(7);
            plan.setFrequency(2);
            plan.setTimes(Arrays.asList("2026-12-17 08:00", "2026-12-17 20:00"));
            plans.add(plan);
        }
        return send(new ProbeFactory<String>() {
            public BaseCommand make(Probe<String> p) {
                return new SendMedPlanOrderCommand(plans, p);
            }
        });
    }

    /** Sends the command through the bound service and waits for its result. */
    private <T> Probe<T> send(ProbeFactory<T> factory) throws Exception {
        final Probe<T> probe = new Probe<>();
        service.sendCommand(factory.make(probe));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return probe.done;
            }
        });
        return probe;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private interface ProbeFactory<T> {
        BaseCommand make(Probe<T> probe);
    }

    private static class Probe<T> implements BaseCommand.CommandListener<T> {
        volatile boolean done;
        volatile T data;
        volatile int error = -1;

        boolean ok() {
            return done && error == -1;
        }

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onError(int code) {
            error = code;
            done = true;
        }

        @Override
        public void onComplete() {
        }
    }
}
