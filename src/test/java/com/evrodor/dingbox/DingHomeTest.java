/*
 * Robolectric tests of the home screen, each run with a new DingScreens. A user without a box must
 * get the no-device page. After a barcode bind, exactly one BoxHomeActivity must be among the
 * opened activities, and once a box is stored in the database the battery level preference must
 * read 80.
 */
package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.evrodor.dingbox.ui.home.HomeNoDeviceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingHomeTest {
    private DingScreens s;

    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** A user with no box: startDingBox opens the home screen with its "add a box" page. */
    @Test
    public void startShowsNoDeviceHome() throws Exception {
        final FragmentActivity home = s.startHome();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(home, HomeNoDeviceFragment.class) != null;
            }
        });
    }

    /** After a bind the one home screen (singleTask) gets the box, then reads its battery for the stored box. */
    @Test
    public void homeReadsBatteryAfterBind() throws Exception {
        s.bindByBarcode();
        // This counts the opened activity controllers that hold a BoxHomeActivity. A count above
        // one would mean the bind opened a second home instead of reusing the existing one.
        int homes = 0;
        for (org.robolectric.android.controller.ActivityController<?> c : s.opened) {
            if (c.get() instanceof com.evrodor.dingbox.ui.BoxHomeActivity) {
                homes++;
            }
        }
        assertEquals(1, homes);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait holds until the box row exists and the stored battery level is 80; the
                // two may arrive in either order.
                return com.evrodor.dingbox.data.db.BoxDBController.getInstance(s.app).queryFirstBox() != null
                        && com.evrodor.dingbox.common.LocalConfig.getIntPref(
                        com.evrodor.dingbox.config.KeyContainer.batteryLevelKey()) == 80;
            }
        });
    }
}
