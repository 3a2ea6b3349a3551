package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.barcode.DeviceCaptureActivity;
import com.evrodor.dingbox.ui.box.SearchBindActivity;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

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
        FragmentActivity home = s.startHome();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.ding_activity_home_addButton) != null;
            }
        });
        DingScreens.click(home.getWindow().getDecorView(), R.id.ding_activity_home_addButton);
        final SearchBindActivity search = (SearchBindActivity) s.next(SearchBindActivity.class);
        DingScreens.click(search.getWindow().getDecorView(), R.id.ding_fragment_firstsearchtips_layout_ok);
        DingScreens.click(search.getWindow().getDecorView(), R.id.ding_fragment_firstsearchtips_layout_ok);
        ShadowActivity.IntentForResult scan = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(DeviceCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        DeviceCaptureActivity capture = (DeviceCaptureActivity) s.open(scan.intent);
        capture.handleResult(new Result("MAC:" + DingScreens.HWID + ";SN:DB2017000123", null, null, null));
        assertTrue(capture.isFinishing());
        shadowOf(search).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.box.isBound() && DingScreens.USER.equals(s.server.ownerOf(DingScreens.HWID));
            }
        });
        Activity back = s.next(BoxHomeActivity.class);
        assertEquals(BoxHomeActivity.class, back.getClass());
    }

    /** A code that is not a box's barcode: the scanner stays open and says it cannot read it. */
    @Test
    public void badBarcodeIsRefused() throws Exception {
        DeviceCaptureActivity capture = (DeviceCaptureActivity) s.open(new Intent(s.app, DeviceCaptureActivity.class));
        capture.handleResult(new Result("9787020002207", null, null, null));
        DingScreens.idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("无法识别该条形码",
                ((android.widget.TextView) dialog.findViewById(R.id.ding_dialog_barcode_desc)).getText().toString());
        assertTrue(!capture.isFinishing());
    }
}
