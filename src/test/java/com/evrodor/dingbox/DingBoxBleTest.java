/*
 * Robolectric tests that send Bluetooth box commands through BoxManager's bound DingBoxService to
 * a DingBoxDevice at a fixed address, then check both the command listeners and the device state.
 * setUp clears the BoxManager singleton, powers the device on, registers the service for
 * bindService and waits for the bind callback. Each test runs connectBox before its own commands.
 * Every command is built by a ProbeFactory around a Probe listener and sent by send, which keeps
 * running the main looper until the probe reports success or an error code.
 */
package com.evrodor.dingbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evrodor.boxble.order.bean.BoxSettingInfo;
import com.evrodor.boxble.order.command.BindBoxOrderCommand;
import com.evrodor.boxble.order.command.ClearAudioOrderCommand;
import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.LargeDataNotifyCommand;
import com.evrodor.boxble.order.command.NotifyCommand;
import com.evrodor.boxble.order.command.SendAudioFileCommand;
import com.evrodor.boxble.order.command.UnBindDeviceCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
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
import java.util.concurrent.Callable;

/**
 * Ding box BLE commands that no screen test reaches (the screen tests in this package run scan,
 * bind, plan, records, settings, battery, find, firmware and unbind from startDingBox), sent the way
 * the SDK's processers send them: through BoxManager.getInstance(..).connect(..) and
 * getService().sendCommand(..), to the stand-in box. The SDK is a library, so a plain Application
 * hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingBoxBleTest {
    /**
     * The device is created at this address and ConnectCommand connects to it, so both must use
     * the same value.
     */
    private static final String ADDRESS = "C0:11:22:33:44:55";
    /**
     * USER_TOKEN goes into every bind made by the bind helper; BOX_TOKEN is the box token the bind
     * tests use.
     */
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
        // Clears the BoxManager singleton so getInstance builds a new one on this test's
        // application instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(BoxManager.class, "instance", null);
        box = new DingBoxDevice(app, ADDRESS);
        box.powerOn();
        // the system side of bindService: the service the intent names
        DingBoxService created = Robolectric.setupService(DingBoxService.class);
        // Robolectric hands this binder to any bindService call naming DingBoxService, so connect
        // binds to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DingBoxService.class),
                created.onBind(new Intent(app, DingBoxService.class)));
        // A one-element array lets the anonymous listener set a flag that the test thread reads.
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
        // If onBindSuccess never arrives, setUp fails when waitUntil times out.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bound[0];
            }
        });
        // Read only after the bind succeeds, so every test sends through this bound service.
        service = BoxManager.getInstance(app).getService();
    }

    /** No screen test records a reminder voice: its upload in packets (SendAudioFileCommand) is checked only here. */
    @Test
    public void uploadReminderVoice() throws Exception {
        connectBox();
        // 700 bytes filled with i*7 cut down to a byte, so the upload can be compared byte by byte
        // after it has been split into packets.
        final byte[] voice = new byte[700];
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (byte) (i * 7);
        }
        // The file name, the clear command and the upload all use the number 3, and getVoice(3)
        // reads the same number back.
        final File file = new File(app.getFilesDir(), "3.pcm");
        FileOutputStream out = new FileOutputStream(file);
        out.write(voice);
        out.close();

        // Order: the large-data notify, then clearing number 3, then the upload; send waits for
        // each command to finish before the next one is sent.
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
        // Written by onTotalPackages so the test can check that the upload was split.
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
                        // Forwarding success and error to the probe is what ends send's wait; the
                        // other callbacks are ignored.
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
        // The device must hold exactly the bytes that were written to the file.
        assertArrayEquals(voice, box.getVoice(3));
    }

    /** No screen test has the box push "battery low": the push's broadcast with its type, which the home listens to, is checked only here. */
    @Test
    public void boxPushIsBroadcast() throws Exception {
        connectBox();
        box.setBatteryLevel(12);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every broadcast sent so far. This wait is the test's only check, so a
                // missing broadcast shows up as a timeout.
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if ("dingboxmsg_push".equals(intent.getAction()) && intent.getIntExtra("type", 0) == 8) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** No screen test has a box bound to another user: the bind reply's refusal is checked only here. */
    @Test
    public void refusedBindReachesOnError() throws Exception {
        connectBox();
        // A first bind with another user's tokens; its result is not checked.
        send(new ProbeFactory<BoxSettingInfo>() {
            public BaseCommand make(Probe<BoxSettingInfo> p) {
                return new BindBoxOrderCommand("OtherUsr", "OtherTkn", 1797000000, p);
            }
        });
        // The second bind, with this test's tokens, must end in onError with code 6, and the box
        // keeps the first bind's token.
        assertEquals(6, bind(BOX_TOKEN).error);
        assertEquals("OtherTkn", box.getBoxToken());
    }

    /** No screen test unbinds with a stale box token: the unbind reply's refusal is checked only here. */
    @Test
    public void refusedUnbindReachesOnError() throws Exception {
        connectBox();
        // The box is bound with BOX_TOKEN first, so the unbind with a different token must be
        // refused with code 10.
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
        // Connects and then enables notifications; both must end in onSuccess, since ok() is false
        // after any error.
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

    /**
     * Binds with USER_TOKEN, the given box token and a fixed number, and returns the probe
     * whatever the outcome.
     */
    private Probe<BoxSettingInfo> bind(final String boxToken) throws Exception {
        return send(new ProbeFactory<BoxSettingInfo>() {
            public BaseCommand make(Probe<BoxSettingInfo> p) {
                return new BindBoxOrderCommand(USER_TOKEN, boxToken, 1797000000, p);
            }
        });
    }

    /** Sends the command through the bound service and waits for its result. */
    private <T> Probe<T> send(ProbeFactory<T> factory) throws Exception {
        // A fresh probe for each command, so results never mix between sends.
        final Probe<T> probe = new Probe<>();
        service.sendCommand(factory.make(probe));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return probe.done;
            }
        });
        // Returned once done, for success and error alike; callers check data or error themselves.
        return probe;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds of wall-clock time and fails the test.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any looper work, so a condition that is already true
        // returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round runs 20ms of main-looper time for callbacks posted there, then sleeps 5ms
            // so other threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * Lets send create the probe and have the command built around it.
     */
    private interface ProbeFactory<T> {
        BaseCommand make(Probe<T> probe);
    }

    private static class Probe<T> implements BaseCommand.CommandListener<T> {
        /**
         * volatile because the listener may be called on another thread while the test thread
         * polls. done is written after data or error, so once done is seen, they are visible too.
         */
        volatile boolean done;
        volatile T data;
        /**
         * -1 means no error has been reported.
         */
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
