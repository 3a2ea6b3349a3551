/*
 * Runs one Robolectric test of a taken dose's path: a box is bound and a plan made, the simulated
 * box records one dose late today, and the test waits until the server holds it and the box has
 * cleared it. Only then does the plan detail open, and the test waits for a row marked as taken.
 * Each test gets a fresh DingScreens, which is closed afterwards.
 */
package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evrodor.dingbox.ui.plan.PlanDetailDrugFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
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

    /**
     * Today's last dose taken on the box: its records-ready push syncs it to the server, the box clears its records,
     * and the plan detail shows the dose as taken.
     */
    @Test
    public void takenRecordReachesServerAndShows() throws Exception {
        final FragmentActivity home = s.bindByBarcode();
        s.makePlan(home);
        Calendar lateToday = Calendar.getInstance();
        // Hour 23 with minute 0 sets today's 23:00; seconds are left as they are, and dividing by
        // 1000 turns the milliseconds into the epoch seconds passed to takeDoses.
        lateToday.set(Calendar.HOUR_OF_DAY, 23);
        lateToday.set(Calendar.MINUTE, 0);
        assertEquals(1, s.box.takeDoses((int) (lateToday.getTimeInMillis() / 1000)));
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both parts must hold at once, so a record that reached the server but is still
                // on the box keeps the wait going.
                return s.takenOnServer() == 1 && s.box.getRecordCount() == 0;
            }
        });
        final FragmentActivity detail = s.openPlanDetail(home);
        // The row is matched by the text it shows for its state, so it is resolved once from the
        // detail screen's resources.
        final String taken = detail.getString(R.string.ding_plan_detail_state_correct);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter doses = ((ListView) detail.findViewById(R.id.ding_plan_detail_lv_drug)).getAdapter();
                // A null adapter ends the loop and returns false, so waitUntil keeps polling until
                // the list is filled.
                for (int i = 0; doses != null && i < doses.getCount(); i++) {
                    if (taken.equals(((PlanDetailDrugFragment.Medication) doses.getItem(i)).stateText)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
