package com.evrodor.dingbox;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.evrodor.dingbox.ui.home.HomeNoPlanFragment;
import com.evrodor.dingbox.ui.home.HomeSettingDialog;
import com.evrodor.dingbox.ui.personInfo.PersonInfoActivity;
import com.evrodor.dingbox.ui.personInfo.PersonInfoFragment;
import com.evrodor.dingbox.ui.personInfo.PersonNameFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** The home screen's more menu: person info and family records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingMenuTest {
    private DingScreens s;

    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** The user's name edited in person info and saved: the server keeps the profile. */
    @Test
    public void personInfoNameSaved() throws Exception {
        final FragmentActivity person = (FragmentActivity) openFromMenu(R.id.ding_activity_home_setting_dialog_person_info,
                PersonInfoActivity.class);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, PersonInfoFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(person, PersonInfoFragment.class).getView(), R.id.person_name_container);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, PersonNameFragment.class) != null;
            }
        });
        View name = DingScreens.shown(person, PersonNameFragment.class).getView();
        EditText input = (EditText) name.findViewById(R.id.person_name);
        input.setText("王小明");
        // the focus a user's tap leaves in the field (Robolectric keeps the current focus apart)
        org.robolectric.Shadows.shadowOf(person).setCurrentFocus(input);
        DingScreens.click(name, R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, PersonInfoFragment.class) != null
                        && DingScreens.shown(person, PersonNameFragment.class) == null;
            }
        });
        DingScreens.click(DingScreens.shown(person, PersonInfoFragment.class).getView(), R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject p = s.server.profile(DingScreens.USER);
                return p != null && p.has("profileName") && "王小明".equals(p.get("profileName").getAsString());
            }
        });
    }

    /** Bind, then an entry of the home menu; returns the screen it opens. */
    private android.app.Activity openFromMenu(int item, Class<? extends android.app.Activity> screen) throws Exception {
        final FragmentActivity home = s.bindByBarcode();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(home, HomeNoPlanFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(home, HomeNoPlanFragment.class).getView(), R.id.tv_next_container);
        DingScreens.click(DingScreens.shown(home, HomeSettingDialog.class).getView(), item);
        return s.next(screen);
    }
}
