/*
 * Exercises the settings screen of the Ding box SDK end to end: each test binds the test box by
 * its barcode, opens the settings from the home menu, taps one entry and waits until the box, the
 * server or the local database shows the result. Every test builds a fresh DingScreens in setUp,
 * which resets the SDK's singletons and starts a new server and box, and closes it in tearDown.
 * Because of that, no test depends on another's order or leftovers.
 */
package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evrodor.dingbox.ui.home.HomeNoDeviceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * Runs under Robolectric with a plain Application, so the SDK is started only through DingScreens
 * and not by an application class of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DingSettingTest {
    /**
     * Holds the server, the box and the opened screens for one test; it is replaced before every
     * test.
     */
    private DingScreens s;

    /**
     * Runs before each test, so every test starts with new SDK singletons, a new server holding
     * USER and TOKEN, and a powered-on, unbound box.
     */
    @Before
    public void setUp() throws Exception {
        s = new DingScreens();
    }

    /**
     * Closes the screens newest first and stops the server, so the next test's server does not
     * meet this one still running.
     */
    @After
    public void tearDown() {
        s.close();
    }

    /** From the home screen's menu to the settings: find the box, then unbind it. */
    @Test
    public void findBoxThenUnbind() throws Exception {
        final FragmentActivity setting = openSettings();
        View root = setting.getWindow().getDecorView();

        // Find box should reach the box exactly once; a count other than 1 keeps the wait going
        // until it times out.
        DingScreens.click(root, R.id.frag_setting_btn_find_box);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.box.getFindCount() == 1;
            }
        });

        DingScreens.click(root, R.id.frag_setting_btn_unbind);
        // The confirmation is accepted in either form, as a view with the OK id in the activity's
        // window or as a DingAlertDialog fragment; the click below then goes through the fragment.
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return setting.findViewById(R.id.ding_alertdialog_layout_okbutton) != null
                        || DingScreens.shown(setting, com.evrodor.dingbox.ui.dialog.DingAlertDialog.class) != null;
            }
        });
        DingScreens.click(DingScreens.shown(setting, com.evrodor.dingbox.ui.dialog.DingAlertDialog.class).getView(),
                R.id.ding_alertdialog_layout_okbutton);
        // After the unbind the SDK starts the home screen again; next skips any other screens
        // started before it.
        final FragmentActivity after = (FragmentActivity) s.next(com.evrodor.dingbox.ui.BoxHomeActivity.class);
        // Once the home screen has opened, the box and the server already show the unbind, so
        // these checks need no wait.
        assertFalse(s.box.isBound());
        assertNull(s.server.ownerOf(DingScreens.HWID));
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(after, HomeNoDeviceFragment.class) != null;
            }
        });
    }

    /** The reminder tone switched off in the settings: the box takes it, then the server keeps it. */
    @Test
    public void promptToneOff() throws Exception {
        final FragmentActivity setting = openSettings();
        // The sound entry swaps in the prompt-tone page inside the settings screen rather than
        // starting a new screen.
        DingScreens.click(setting.getWindow().getDecorView(), R.id.frag_setting_btn_sound);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.PromptToneFragment.class) != null;
            }
        });
        View tone = DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.PromptToneFragment.class).getView();
        DingScreens.click(tone, R.id.frag_prompt_tone_iv);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only when the server's soundSwitch entry reads "2", so the change
                // had to travel through the box to the server.
                return "2".equals(s.server.boxSetting(DingScreens.HWID, "soundSwitch"));
            }
        });
    }

    /** A new box name saved: the server keeps it, and the settings page shows it. */
    @Test
    public void modifyBoxName() throws Exception {
        final FragmentActivity setting = openSettings();
        DingScreens.click(setting.getWindow().getDecorView(), R.id.frag_setting_btn_set_box_name);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.ModifyBoxNameFragment.class) != null;
            }
        });
        View page = DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.ModifyBoxNameFragment.class).getView();
        ((android.widget.EditText) page.findViewById(R.id.frag_modify_name_et)).setText("卧室药盒");
        // The wait needs both the server's nickname and the local database's row to hold the new
        // name, so saving only one of them is not enough.
        DingScreens.click(page, R.id.tv_next);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "卧室药盒".equals(s.server.boxSetting(DingScreens.HWID, "nickname"))
                        && "卧室药盒".equals(com.evrodor.dingbox.data.db.BoxDBController.getInstance(s.app)
                        .queryBox(DingScreens.HWID).getNickname());
            }
        });
    }

    /** Remind five days ahead: the box takes the setting, then the server keeps it. */
    @Test
    public void advanceAlert() throws Exception {
        final FragmentActivity setting = openSettings();
        DingScreens.click(setting.getWindow().getDecorView(), R.id.frag_setting_btn_alert);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.AdvanceAlertFragment.class) != null;
            }
        });
        android.widget.ListView list = (android.widget.ListView) DingScreens.shown(setting,
                com.evrodor.dingbox.ui.setting.AdvanceAlertFragment.class).getView().findViewById(R.id.frag_advance_alert_listview);
        // performItemClick needs a row view, so the adapter builds the view for position 1, the
        // row this test expects to mean five days.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Index 3 of the box's settings and the server's remindTimeLength must both read 5
                // before the wait ends.
                return s.box.getSettings()[3] == 5 && "5".equals(s.server.boxSetting(DingScreens.HWID, "remindTimeLength"));
            }
        });
    }

    /** The FAQ entry opens the box's FAQ web page, asked for with the user's token. */
    @Test
    public void faqWebPage() throws Exception {
        final FragmentActivity setting = openSettings();
        DingScreens.click(setting.getWindow().getDecorView(), R.id.frag_setting_btn_question);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.DisplayWebFragment.class) != null;
            }
        });
        android.webkit.WebView web = (android.webkit.WebView) DingScreens.shown(setting,
                com.evrodor.dingbox.ui.setting.DisplayWebFragment.class).getView().findViewById(R.id.frag_web_webview);
        // The FAQ address is faqUrl with the box's HWID appended, so it depends on the bind having
        // stored that HWID.
        assertEquals(com.evrodor.dingbox.config.DingBoxConfig.faqUrl + DingScreens.HWID, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        // The Token header must equal the user token that DingScreens saved in the SDK's local
        // config before the SDK was started.
        assertEquals(DingScreens.TOKEN, org.robolectric.Shadows.shadowOf(web).getLastAdditionalHttpHeaders().get("Token"));
    }

    /** A Bluetooth box's settings name its model and offer no SIM page; with the box switched off, the feedback page still opens. */
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test
    public void bluetoothModelWithoutSimFeedbackWithoutBox() throws Exception {
        // The native graphics mode set on this test makes Robolectric draw for real, which the PNG
        // saved below relies on.
        final FragmentActivity setting = openSettings();
        // The expected text is built the same way the screen formats it: the Bluetooth model name
        // goes into ding_product_model, and that result goes into ding_model_version.
        assertTrue(DingScreens.texts(setting.getWindow().getDecorView()).contains(setting.getString(R.string.ding_model_version,
                setting.getString(R.string.ding_product_model, setting.getString(R.string.ding_product_model_blue)))));
        assertNull(net.zalneria.app.Screens.shown(setting.getWindow().getDecorView(), R.id.frag_setting_btn_sim));
        net.zalneria.app.Screens.savePng(setting, "ding-settings-bluetooth");
        // The box is switched off only after the checks above, and the wait below holds until the
        // SDK's service notices the lost connection.
        s.box.powerOff();
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !BoxManager.getInstance(s.app).getService().isConnected();
            }
        });
        DingScreens.click(setting.getWindow().getDecorView(), R.id.frag_setting_btn_feedback);
        DingScreens.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DingScreens.shown(setting, com.evrodor.dingbox.ui.setting.DisplayWebFragment.class) != null;
            }
        });
        android.webkit.WebView web = (android.webkit.WebView) DingScreens.shown(setting,
                com.evrodor.dingbox.ui.setting.DisplayWebFragment.class).getView().findViewById(R.id.frag_web_webview);
        // Unlike the FAQ, the feedback address carries no HWID, and it still opens with no box
        // connected.
        assertEquals(com.evrodor.dingbox.config.DingBoxConfig.feedbackUrl, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /** Bind, then the home menu's settings entry. */
    private FragmentActivity openSettings() throws Exception {
        // bindByBarcode scans a barcode carrying HWID and returns the home screen; openSettings
        // then waits for the no-plan page, the connection and a battery reading before it taps the
        // menu.
        return s.openSettings(s.bindByBarcode());
    }
}
