package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingRecordTest {
    private DingScreens s;

    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** A dose taken on the box: its records-ready push syncs it to the server, then the box clears its records. */
    @Test
    public void takenRecordReachesServer() throws Exception {
        s.makePlan(s.bindByBarcode());
        assertEquals(1, s.box.takeDoses((int) (System.currentTimeMillis() / 1000) + 86400));
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return takenOnServer() == 1 && s.box.getRecordCount() == 0;
            }
        });
    }

    private int takenOnServer() {
        int n = 0;
        for (JsonObject r : s.server.records(DingScreens.HWID)) {
            if (r.get("medicationStatus").getAsInt() != 0) {
                n++;
            }
        }
        return n;
    }
}
