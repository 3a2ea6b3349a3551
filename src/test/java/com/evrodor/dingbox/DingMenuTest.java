/*
 * Robolectric tests of the person info screens reached from the home menu. openFromMenu binds a
 * box, opens the menu dialog, clicks an entry and returns the activity it starts. The tests then
 * fill text fields, submit picker dialogs through pick, and wait for fragments to appear or leave.
 * Each test ends by reading the profile the fake server kept, or the toasts it caused. Server data
 * such as districts and other users' profiles is set before the screen opens, because the screen
 * loads it on start.
 */
package com.evrodor.dingbox;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;

import com.evrodor.dingbox.ui.home.HomeNoPlanFragment;
import com.evrodor.dingbox.ui.home.HomeSettingDialog;
import com.evrodor.dingbox.ui.personInfo.PersonInfoActivity;
import com.evrodor.dingbox.ui.personInfo.PersonInfoFragment;
import com.evrodor.dingbox.ui.personInfo.PersonInfoMobileFragment;
import com.evrodor.dingbox.ui.personInfo.PersonNameFragment;
import com.evrodor.dingbox.common.baseWidget.WheelView.BirthDayPickDialog;
import com.evrodor.dingbox.common.baseWidget.WheelView.CustomDataPickDialog;
import com.evrodor.dingbox.common.baseWidget.WheelView.CustomDoubleDataPickDialog;
import com.evrodor.dingbox.common.baseWidget.WheelView.WheelView;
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
    /**
     * A new DingScreens is built per test and closed after it; s.server is the fake server whose
     * stored profile the tests inspect.
     */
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
        // Tapping the name row opens the name page inside the same activity.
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
        // Saving the name must return to the info page with the name page gone; only then is the
        // whole profile submitted.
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
                // The check for the key comes first, because get on a missing key returns null and
                // getAsString would then throw.
                return p != null && p.has("profileName") && "王小明".equals(p.get("profileName").getAsString());
            }
        });
    }

    /** Sex, birthday and city picked (the second province on the wheel), the mobile number verified by the texted code, saved: the server keeps them as the screen shows them. */
    @Test
    public void personInfoFieldsSaved() throws Exception {
        // Two provinces in order, the first with two cities and the second with one. The final
        // check expects the second one, which the drag below selects.
        s.server.addDistrict("浙江省", "杭州市", "宁波市");
        s.server.addDistrict("北京市", "北京市");
        final FragmentActivity person = (FragmentActivity) openFromMenu(R.id.ding_activity_home_setting_dialog_person_info,
                PersonInfoActivity.class);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, PersonInfoFragment.class) != null;
            }
        });
        View info = DingScreens.shown(person, PersonInfoFragment.class).getView();
        // Sex and birthday are submitted at the pickers' defaults. The server must then hold sex 1
        // and the same birthday the screen shows.
        pick(person, info, R.id.person_sex_container, CustomDataPickDialog.class);
        pick(person, info, R.id.person_birthday_container, BirthDayPickDialog.class);
        DingScreens.click(info, R.id.person_city_container);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment city = DingScreens.shown(person, CustomDoubleDataPickDialog.class);
                return city != null && city.getView() != null;
            }
        });
        View city = DingScreens.shown(person, CustomDoubleDataPickDialog.class).getView();
        // Dragging the first wheel by one moves it to the second province; the second wheel stays
        // at that province's only city.
        DingScreens.drag((WheelView) city.findViewById(R.id.wheel_view_data1), 1);
        DingScreens.click(city, R.id.btnSubmit);

        DingScreens.click(info, R.id.person_mobile_container);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, PersonInfoMobileFragment.class) != null;
            }
        });
        View mobile = DingScreens.shown(person, PersonInfoMobileFragment.class).getView();
        EditText number = (EditText) mobile.findViewById(R.id.person_mobile);
        number.setText("13700002222");
        // Asking for a code makes the fake server text one, and textedCode turns non-null for that
        // number once it has.
        DingScreens.click(mobile, R.id.auth_code);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.server.textedCode("13700002222") != null;
            }
        });
        EditText code = (EditText) mobile.findViewById(R.id.person_auth_code);
        // The code typed in is the one the server texted, so verification succeeds.
        code.setText(s.server.textedCode("13700002222"));
        org.robolectric.Shadows.shadowOf(person).setCurrentFocus(code);
        DingScreens.click(mobile, R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, PersonInfoFragment.class) != null
                        && DingScreens.shown(person, PersonInfoMobileFragment.class) == null;
            }
        });
        info = DingScreens.shown(person, PersonInfoFragment.class).getView();
        // The birthday is read back from the screen, not computed, so the server comparison
        // matches whatever default the picker chose; the pattern check only pins its format.
        final String birthday = ((TextView) info.findViewById(R.id.person_birthday)).getText().toString();
        assertTrue(birthday, birthday.matches("\\d{4}-\\d{2}-\\d{2}"));
        DingScreens.click(info, R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject p = s.server.profile(DingScreens.USER);
                // Every field must match at once; str keeps a missing or JSON-null key from
                // throwing, so such a key just makes the wait continue.
                return p != null && p.has("sex") && p.get("sex").getAsInt() == 1
                        && birthday.equals(str(p, "birthday"))
                        && "北京市".equals(str(p, "province")) && "北京市".equals(str(p, "city"))
                        && "13700002222".equals(str(p, "mobileNum"));
            }
        });
    }

    /** The profile's province and city are not in the district list: the city picker opens at the first of each, and submit shows them. */
    @Test
    public void cityNotListedPicksFirst() throws Exception {
        // The stored province and city are both absent from the district list added below.
        JsonObject profile = new JsonObject();
        profile.addProperty("province", "上海市");
        profile.addProperty("city", "上海市");
        s.server.setProfile(DingScreens.USER, profile);
        s.server.addDistrict("浙江省", "杭州市", "宁波市");
        s.server.addDistrict("北京市", "北京市");
        final FragmentActivity person = (FragmentActivity) openFromMenu(R.id.ding_activity_home_setting_dialog_person_info,
                PersonInfoActivity.class);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment info = DingScreens.shown(person, PersonInfoFragment.class);
                return info != null && info.getView() != null
                        && "上海市".equals(((TextView) info.getView().findViewById(R.id.person_city)).getText().toString());
            }
        });
        final View info = DingScreens.shown(person, PersonInfoFragment.class).getView();
        pick(person, info, R.id.person_city_container, CustomDoubleDataPickDialog.class);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Submitting the untouched picker shows the first province and its first city,
                // joined by three spaces.
                return "浙江省   杭州市".equals(((TextView) info.findViewById(R.id.person_city)).getText().toString());
            }
        });
    }

    /** The mobile page shows the server's answers: a number another user has, then a wrong texted code; the number is not saved. */
    @Test
    public void mobileRefused() throws Exception {
        // Another user already holds this number, so the server refuses it for the main user.
        JsonObject other = new JsonObject();
        other.addProperty("mobileNum", "13700003333");
        s.server.setProfile("host-user-2", other);
        final FragmentActivity person = (FragmentActivity) openFromMenu(R.id.ding_activity_home_setting_dialog_person_info,
                PersonInfoActivity.class);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, PersonInfoFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(person, PersonInfoFragment.class).getView(), R.id.person_mobile_container);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, PersonInfoMobileFragment.class) != null;
            }
        });
        View mobile = DingScreens.shown(person, PersonInfoMobileFragment.class).getView();
        EditText number = (EditText) mobile.findViewById(R.id.person_mobile);
        number.setText("13700003333");
        DingScreens.click(mobile, R.id.auth_code);
        // Each wait matches part of the latest toast: first the number refused as taken, then a
        // code sent for a free number, then the wrong code rejected.
        waitForToast("此号码已被其他人使用");
        number.setText("13700002222");
        DingScreens.click(mobile, R.id.auth_code);
        waitForToast("验证码已发送");
        ((EditText) mobile.findViewById(R.id.person_auth_code)).setText("wrong");
        DingScreens.click(mobile, R.id.tv_next);
        waitForToast("验证码错误");
        // After the rejected code the mobile page stays open, and the server profile must still
        // have no mobile number.
        assertTrue(DingScreens.shown(person, PersonInfoMobileFragment.class) != null);
        JsonObject profile = s.server.profile(DingScreens.USER);
        assertTrue(profile == null || !profile.has("mobileNum"));
    }

    /**
     * Waits until the latest toast contains the given text; a substring match, so longer toast
     * text still passes.
     */
    private static void waitForToast(final String text) throws Exception {
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.toast().contains(text);
            }
        });
    }

    /** Taps a field of the person info screen and takes what its picker dialog offers. */
    private static void pick(final FragmentActivity person, View info, int field, final Class<?> dialog) throws Exception {
        // Clicks the field, waits until the dialog fragment and its view exist, then submits
        // without moving any wheel, so the dialog's initial selection is taken.
        DingScreens.click(info, field);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(person, dialog) != null && DingScreens.shown(person, dialog).getView() != null;
            }
        });
        DingScreens.click(DingScreens.shown(person, dialog).getView(), R.id.btnSubmit);
    }

    /**
     * Returns null both for an absent key and for a JSON null, so callers compare with
     * literal.equals(...) and never call getAsString on nothing.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** Bind, then an entry of the home menu; returns the screen it opens. */
    private android.app.Activity openFromMenu(int item, Class<? extends android.app.Activity> screen) throws Exception {
        // A bound box without a plan makes the home show HomeNoPlanFragment, whose next control
        // opens the menu dialog.
        final FragmentActivity home = s.bindByBarcode();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(home, HomeNoPlanFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(home, HomeNoPlanFragment.class).getView(), R.id.tv_next_container);
        DingScreens.click(DingScreens.shown(home, HomeSettingDialog.class).getView(), item);
        // Returns the activity of the given class that the menu entry started.
        return s.next(screen);
    }
}
