package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.evrodor.dingbox.ui.home.HomeNoPlanFragment;
import com.evrodor.dingbox.ui.plan.AddOrEditDrugListFragment;
import com.evrodor.dingbox.ui.plan.DrugAddFragment;
import com.evrodor.dingbox.ui.plan.DrugPlanActivity;
import com.evrodor.dingbox.ui.search.SearchActivity;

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
public class DingPlanTest {
    private DingScreens s;

    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** A plan made on the screens: a new medicine by name, the recommended times, sent to the box and the server. */
    @Test
    public void makeAndSendPlan() throws Exception {
        final FragmentActivity home = s.bindByBarcode();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(home, HomeNoPlanFragment.class) != null
                        && BoxManager.getInstance(s.app).getService().isConnected();
            }
        });
        DingScreens.click(DingScreens.shown(home, HomeNoPlanFragment.class).getView(), R.id.ding_activity_home_addButton);
        final FragmentActivity plan = (FragmentActivity) s.next(DrugPlanActivity.class);
        // with no plan yet the list opens straight onto "add a medicine"
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(plan, DrugAddFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(plan, DrugAddFragment.class).getView(), R.id.med_name);
        ShadowActivity.IntentForResult pick = shadowOf(plan).getNextStartedActivityForResult();
        final Activity search = s.open(pick.intent);
        ((EditText) search.findViewById(R.id.ding_activity_search_layout_edittext)).setText("维生素C片");
        DingScreens.click(search.getWindow().getDecorView(), R.id.ding_activity_search_layout_savebt);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return search.isFinishing();
            }
        });
        shadowOf(plan).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        DingScreens.idle();
        DingScreens.click(DingScreens.shown(plan, DrugAddFragment.class).getView(), R.id.add_ok);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(plan, DrugAddFragment.class) == null
                        && DingScreens.shown(plan, AddOrEditDrugListFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(plan, AddOrEditDrugListFragment.class).getView(), R.id.pres_ok);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.server.planCount(DingScreens.HWID) == 1 && !s.box.getPlanItemIds().isEmpty();
            }
        });
        assertEquals(1, s.box.getPlanItemIds().size());
    }
}
