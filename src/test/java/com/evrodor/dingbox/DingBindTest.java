package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.barcode.DeviceCaptureActivity;
import com.evrodor.dingbox.ui.setting.DisplayWebFragment;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingBindTest {
    private DingScreens s;

    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** Home, "add", the two tip pages, the scanner reads the box's barcode; the box is bound on the box and the server. */
    @Test
    public void bindBoxByBarcode() throws Exception {
        FragmentActivity home = s.bindByBarcode();
        assertTrue(s.box.isBound());
        assertEquals(DingScreens.USER, s.server.ownerOf(DingScreens.HWID));
        assertEquals(s.box.getBoxToken(), DingScreens.tokenOnServer(s));
        assertTrue(!home.isFinishing());
    }

    /** A box with its own SIM (GPRS), its barcode naming its IMEI, that the server knows: the server binds it, the home shows it, its settings name the GPRS model and their SIM row opens the SIM page. */
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test
    public void bindGprsBox() throws Exception {
        s.server.addGprsBox(DingScreens.HWID);
        s.box.withSim();
        Activity search = s.scanBarcode("MAC:" + DingScreens.HWID + ";SN:DB2017000123;IMEI:868120300000001");
        final FragmentActivity home = (FragmentActivity) s.next(BoxHomeActivity.class);
        assertEquals(DingScreens.USER, s.server.ownerOf(DingScreens.HWID));
        assertTrue(search.isFinishing());
        final FragmentActivity setting = s.openSettings(home);
        assertTrue(DingScreens.texts(setting.getWindow().getDecorView()).contains(setting.getString(R.string.ding_model_version,
                setting.getString(R.string.ding_product_model, setting.getString(R.string.ding_product_model_gprs)))));
        net.zalneria.app.Screens.savePng(setting, "ding-settings-gprs");
        DingScreens.click(setting.getWindow().getDecorView(), R.id.frag_setting_btn_sim);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, DisplayWebFragment.class) != null;
            }
        });
        android.webkit.WebView web = (android.webkit.WebView) DingScreens.shown(setting, DisplayWebFragment.class)
                .getView().findViewById(R.id.frag_web_webview);
        assertEquals(com.evrodor.dingbox.config.DingBoxConfig.simUrl + DingScreens.HWID, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        net.zalneria.app.Screens.savePng(setting, "ding-sim-page");
    }

    /** A GPRS box the server does not know: the bind is refused and the search screen stays. */
    @Test
    public void unknownGprsBoxRefused() throws Exception {
        Activity search = s.scanBarcode("MAC:C0AABBCCDDEE;SN:DB2017000456;IMEI:868120300000002");
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (s.server) {
                    return s.server.calls.contains("sdk/gprs-bind-mbox");
                }
            }
        });
        for (int i = 0; i < 50; i++) {
            DingScreens.idle();
            Thread.sleep(10);
        }
        assertNull(s.server.ownerOf("C0AABBCCDDEE"));
        assertFalse(search.isFinishing());
    }

    /** A code that is not a box's barcode: the scanner stays open and says it cannot read it. */
    @Test
    public void badBarcodeIsRefused() throws Exception {
        DeviceCaptureActivity capture = (DeviceCaptureActivity) s.open(new Intent(s.app, DeviceCaptureActivity.class));
        capture.handleResult(new Result("9787020002207", null, null, null));
        DingScreens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("无法识别该条形码", ((TextView) dialog.findViewById(R.id.ding_dialog_barcode_desc)).getText().toString());
        assertTrue(!capture.isFinishing());
    }
}
