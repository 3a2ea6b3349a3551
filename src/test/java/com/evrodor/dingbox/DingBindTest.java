package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evrodor.dingbox.ui.barcode.DeviceCaptureActivity;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
