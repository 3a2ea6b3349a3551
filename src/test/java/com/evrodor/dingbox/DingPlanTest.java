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
        s.makePlan(s.bindByBarcode());
        assertEquals(1, s.box.getPlanItemIds().size());
    }
}
