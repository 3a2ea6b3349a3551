package com.jalrafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.IMemo;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.ui.feature.device.add.AddBoxActivity;
import com.jalrafen.sdk.ui.feature.device.BoxDetailActivity;
import com.jalrafen.stub.MemoBoxDevice;
import com.jalrafen.stub.SdkServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pill boxes over BLE: the SDK's device screens against the stand-in box and the SDK server's
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoBoxBleTest {

    private static final String BOX_ID = "C0:FF:EE:00:00:01";
    private static SdkServer server;

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** The SDK started by the app and registered for the account; a box switched on nearby. */
    private static MemoBoxDevice start(String account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (server == null) {
            server = new SdkServer(app.getString(R.string.app_cfg_svr__tcp_server_sdk),
                    Integer.parseInt(app.getString(R.string.ssl_tcp_port)));
        }
        Robolectric.buildActivity(Activity.class).setup();
        final String[] result = new String[1];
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
        MemoBoxDevice box = new MemoBoxDevice(app, "00:11:22:33:44:55", BOX_ID, "MemoBox", 0);
        box.powerOn();
        return box;
    }

    /** AddBoxActivity lists the box it finds, pairs it on the server and the box, and saves it. */
    private static MemoBoxDeviceEntity pair(final MemoBoxDevice box) throws Exception {
        final AddBoxActivity screen = Robolectric.buildActivity(AddBoxActivity.class)
                .create().start().postCreate(null).resume().get();
        final ListView list = (ListView) screen.findViewById(R.id.ble_scan_device_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        list.performItemClick(null, 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).getNextStartedActivity() != null
                        || BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(BOX_ID) != null && box.getUid() != 0;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getUid() == BaseApplication.mQQCore.mAccountManager.getUid() && box.isKeyValid();
            }
        });
        return BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(BOX_ID);
    }

    @Test
    public void a_boxPairedFromAddBoxScreen() throws Exception {
        MemoBoxDevice box = start("ble-user-1");
        MemoBoxDeviceEntity saved = pair(box);
        assertTrue(saved.isBind());
        assertEquals("MemoBox", saved.getName());
        assertEquals(1, server.user("ble-user-1").boxes.size());
    }
}
