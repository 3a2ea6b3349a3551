/*
 * Robolectric tests that drive the family records screens against the fake server that DingScreens
 * holds. setUp gives the main user a profile with a mobile number and adds a second user, with her
 * own profile, to be the relative. Each test first sets up server state (an ask, a family link,
 * doses), then reaches the records list through openRecords. It then clicks through the screens,
 * waiting on a polled condition after each step. It checks both what the views show and what the
 * server now stores, mainly through familyNotification.
 */
package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.data.bean.PersonInfo;
import com.evrodor.dingbox.ui.home.HomeNoDeviceFragment;
import com.evrodor.dingbox.ui.record.RecordAddFamilyFragment;
import com.evrodor.dingbox.ui.record.RecordFamilySettingFragment;
import com.evrodor.dingbox.ui.record.RecordListActivity;
import com.evrodor.dingbox.ui.record.RecordListFragment;
import com.evrodor.dingbox.ui.setting.DisplayWebFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingFamilyTest {
    /**
     * A new DingScreens is built for every test and closed after it; it carries the fake server,
     * the box and the app context that the tests share.
     */
    private DingScreens s;

    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
        // The mobile number set here is the one openRecords waits to see in the stored PersonInfo,
        // and the one the first test's family ask is addressed to.
        s.server.setProfile(DingScreens.USER, profile("王小明", "13800001234"));
        // The second user must exist on the server before she can ask, be asked or be linked; her
        // profile name is what the list rows are matched on.
        s.server.addUser("family-user-2", "Fm2Tk9Qa");
        s.server.setProfile("family-user-2", profile("李阿姨", "13900005678"));
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** A relative asked to be family: the family records list shows the ask, accepting makes her a member, her row opens her records page, whose settings switch her notifications off. */
    @Test
    public void acceptFamilyThenOpenHerRecords() throws Exception {
        // The ask is placed before the records screen opens, so the list's first load already
        // contains it.
        s.server.applyFamily("family-user-2", "13800001234");
        final FragmentActivity records = openRecords();
        final RecyclerView list = (RecyclerView) records.findViewById(R.id.record_list);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Checking the item count first keeps row(list, 0) from being looked up on an
                // empty adapter while the list is still loading.
                if (list.getAdapter().getItemCount() == 0) {
                    return false;
                }
                return DingScreens.row(list, 0) != null && DingScreens.texts(DingScreens.row(list, 0)).contains("李阿姨");
            }
        });
        // the list as the user sees it: laid out and drawn
        DingScreens.draw(records);
        // Accepting from the first row, which the wait above proved holds her name.
        DingScreens.click(DingScreens.row(list, 0), R.id.accept);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Accepted means the same first row still names her but no longer has an accept
                // control.
                return DingScreens.row(list, 0) != null && DingScreens.row(list, 0).findViewById(R.id.accept) == null
                        && DingScreens.texts(DingScreens.row(list, 0)).contains("李阿姨");
            }
        });
        // After the accept the server holds the link with notifications on; the delete test reads
        // null from the same call as no link at all.
        assertEquals(Boolean.TRUE, s.server.familyNotification(DingScreens.USER, "family-user-2"));

        // The whole row is clicked and pending work is run before waiting, so the web fragment can
        // be committed.
        DingScreens.row(list, 0).performClick();
        DingScreens.idle();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(records, DisplayWebFragment.class) != null;
            }
        });
        WebView web = (WebView) DingScreens.shown(records, DisplayWebFragment.class).getView().findViewById(R.id.frag_web_webview);
        // Her page is loaded from the configured family member URL, and the session token
        // DingScreens.TOKEN is sent in the Token header.
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().startsWith(DingBoxConfig.familyMemberUrl));
        assertEquals(DingScreens.TOKEN, Shadows.shadowOf(web).getLastAdditionalHttpHeaders().get("Token"));

        // her page's settings: her notifications switched off
        DingScreens.click(DingScreens.shown(records, DisplayWebFragment.class).getView(), R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The click comes only once the box shows checked, matching the server's TRUE;
                // otherwise the click could land before the loaded state and switch the wrong way.
                RecordFamilySettingFragment f = (RecordFamilySettingFragment) DingScreens.shown(records, RecordFamilySettingFragment.class);
                return f != null && ((android.widget.CheckedTextView) f.getView().findViewById(R.id.family_record_notify)).isChecked();
            }
        });
        DingScreens.click(DingScreens.shown(records, RecordFamilySettingFragment.class).getView(), R.id.family_record_notify);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The test ends only when the server itself holds FALSE for her notifications.
                return Boolean.FALSE.equals(s.server.familyNotification(DingScreens.USER, "family-user-2"));
            }
        });
    }

    /** Adding a relative by her mobile number: the ask goes to the server and the list shows it waiting for her. */
    @Test
    public void addRelativeByMobile() throws Exception {
        // No ask or link is set up here, so the list starts empty, and the next button in the
        // fragment container opens the add page.
        final FragmentActivity records = openRecords();
        DingScreens.click(records.findViewById(R.id.record_fragment_container), R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(records, RecordAddFamilyFragment.class) != null;
            }
        });
        View add = DingScreens.shown(records, RecordAddFamilyFragment.class).getView();
        // the user taps the field and types
        EditText mobile = (EditText) add.findViewById(R.id.family_mobile);
        // Focus is set on the view and also recorded in the activity's shadow, because Robolectric
        // tracks current focus apart from the view.
        mobile.requestFocus();
        Shadows.shadowOf(records).setCurrentFocus(mobile);
        mobile.setText("13900005678");
        // Submitting the number; the server finds the relative by the mobile number given in
        // setUp.
        DingScreens.click(add, R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Back on the list is the sign that the ask was sent; the toast is checked only
                // after that.
                return DingScreens.shown(records, RecordListFragment.class) != null;
            }
        });
        assertTrue(DingScreens.texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView()).contains("信息已发送,等待对方验证通过"));
        final RecyclerView list = (RecyclerView) records.findViewById(R.id.record_list);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // An empty string stands in for a missing row, so the contains checks fail and the
                // wait goes on instead of throwing.
                String t = list.getAdapter().getItemCount() == 0 || DingScreens.row(list, 0) == null ? "" : DingScreens.texts(DingScreens.row(list, 0));
                // The new row must show both her profile name and the waiting-for-verification
                // text.
                return t.contains("李阿姨") && t.contains("等待对方验证通过");
            }
        });
    }

    /** The member list shows a member's latest dose; deleting her on her settings page takes her off the list and the server. */
    @Test
    public void memberDoseThenDelete() throws Exception {
        // The link is made directly on the server, skipping the ask and accept steps.
        s.server.addFamily(DingScreens.USER, "family-user-2");
        // Two doses are stored for her box; the row's status must then read as the plan's forget
        // state string.
        s.server.addDose("family-user-2", "C0AABBCCDDEE", "2026-12-16 08:00:00", 1);
        s.server.addDose("family-user-2", "C0AABBCCDDEE", "2026-12-16 20:00:00", 4);
        final FragmentActivity records = openRecords();
        final RecyclerView list = (RecyclerView) records.findViewById(R.id.record_list);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one item: the member herself, with no pending asks.
                return list.getAdapter().getItemCount() == 1 && DingScreens.row(list, 0) != null
                        && DingScreens.texts(DingScreens.row(list, 0)).contains("李阿姨");
            }
        });
        assertEquals(records.getString(R.string.ding_plan_detail_state_forget),
                ((TextView) DingScreens.row(list, 0).findViewById(R.id.family_status)).getText().toString());

        DingScreens.row(list, 0).performClick();
        DingScreens.idle();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(records, DisplayWebFragment.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(records, DisplayWebFragment.class).getView(), R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(records, RecordFamilySettingFragment.class) != null;
            }
        });
        // Delete asks for confirmation, and confirm accepts that dialog.
        DingScreens.click(DingScreens.shown(records, RecordFamilySettingFragment.class).getView(), R.id.family_del);
        DingScreens.confirm(records);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A null from familyNotification means the server no longer has the link; the list
                // fragment must also be back on screen.
                return s.server.familyNotification(DingScreens.USER, "family-user-2") == null
                        && DingScreens.shown(records, RecordListFragment.class) != null;
            }
        });
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // With the only member gone, the list's empty-state container becomes visible.
                return records.findViewById(R.id.no_record_container).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** From the home, the family records screen. */
    private FragmentActivity openRecords() throws Exception {
        // The main user has no bound box, so the home shows its no-device page.
        final FragmentActivity home = s.startHome();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // the home has the user's profile (with the mobile number the family list asks for)
                return DingScreens.shown(home, HomeNoDeviceFragment.class) != null
                        && "13800001234".equals(PersonInfo.loadPersonInfo().getMobileNum());
            }
        });
        DingScreens.click(DingScreens.shown(home, HomeNoDeviceFragment.class).getView(), R.id.ding_activity_home_family_record_container);
        // Returns the RecordListActivity that the click started.
        return (FragmentActivity) s.next(RecordListActivity.class);
    }

    /**
     * Builds a profile in the server's form, with the keys profileName and mobileNum.
     */
    private static JsonObject profile(String name, String mobile) {
        JsonObject p = new JsonObject();
        p.addProperty("profileName", name);
        p.addProperty("mobileNum", mobile);
        return p;
    }
}
