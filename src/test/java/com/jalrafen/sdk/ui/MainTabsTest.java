/*
 * Checks MainActivity's three tabs and what the more tab leads to: the profile's account screen,
 * the new-version offer dialog, accepting a family request from the message list, and the server's
 * reason shown for a wrong old password. openMore opens MainActivity, asserts there are three
 * tabs, switches to the more tab and idles the main looper so its content is laid out. Each test
 * acts as the user it registered last, with the test server answering its requests.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.ui.feature.account.AccountActivity;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.ui.feature.message.MessageActivity;
import com.jalrafen.sdk.ui.feature.setting.SettingActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.CustomTabWidget;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.stub.SdkServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity, as the SDK opens it when it runs as its own app, and what its "more" tab leads to */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends SdkScreens {

    private static Activity openMore() {
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        CustomTabWidget tabs = (CustomTabWidget) main.findViewById(R.id.main_custom_tabwidget);
        // Exactly three tab views are expected, and index 2, the last, is the more tab.
        assertEquals(3, tabs.getChildCount());
        tabs.getChildTabViewAt(2).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        texts(main);
        return main;
    }

    @Test
    public void tabsShowAlarmsRecordsAndMore() throws Exception {
        register("tabs-user-1");
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The full text dump is the assertion message, so a failure shows what the screen did
        // show.
        assertTrue(texts(main).toString(), texts(main).contains(main.getString(R.string.tab_alarm)));
        CustomTabWidget tabs = (CustomTabWidget) main.findViewById(R.id.main_custom_tabwidget);
        tabs.getChildTabViewAt(1).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // A newly registered user has no records yet, so the records tab shows its empty tip.
        assertTrue(texts(main).contains(main.getString(R.string.no_record_tip)));
        tabs.getChildTabViewAt(2).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The more tab shows the signed-in account's name, which is also expected on the account
        // screen the profile opens.
        assertTrue(texts(main).toString(), texts(main).contains("tabs-user-1"));
        // the profile opens the account
        click(main, R.id.profile_layout);
        Activity account = next(main);
        assertEquals(AccountActivity.class, account.getClass());
        assertTrue(texts(account).contains("tabs-user-1"));
    }

    @Test
    public void newAppVersionOffered() throws Exception {
        register("version-user-1");
        server.pushAppVersion("version-user-1", "Version 2.0", "http://fw.pillbox.example/app.apk");
        // The version info is awaited before MainActivity opens, so the offer dialog is already
        // showing when the activity starts.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.mQQCore.getAppVersionInfo() != null;
            }
        });
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        BaseDialog offer = (BaseDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The latest dialog is cast to BaseDialog so its commit button can be read, and that
        // button must carry the download text.
        assertEquals(main.getString(R.string.download_new_version), offer.commit.getText().toString());
    }

    @Test
    public void friendRequestAcceptedFromMessages() throws Exception {
        register("msg-user-a");
        final long a = BaseApplication.mQQCore.mAccountManager.getUid();
        register("msg-user-b");
        final long b = BaseApplication.mQQCore.mAccountManager.getUid();
        UserInfoEntity info = new UserInfoEntity();
        info.healthid = a;
        // Signed in as b, the test sends a request to a. Then a is registered again and waits for
        // the request to reach its message list.
        BaseApplication.mQQCore.mMemoBoxFriendManager.tryAddNewFriendReq(info, "");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("msg-user-a").inbox.size() == 1;
            }
        });
        register("msg-user-a");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.mQQCore.mMemoBoxMessageManager.getMessageList().size() == 1;
            }
        });
        Activity main = openMore();
        // The more tab's right title button opens the message list.
        click(main, R.id.title_tv_right);
        Activity messages = next(main);
        assertEquals(MessageActivity.class, messages.getClass());
        texts(messages);
        ListView list = (ListView) messages.findViewById(R.id.show_message);
        // The list may have header views, so the first message row is the child right after them.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("msg-user-b", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The options button accepts the request. The wait needs both the friendship on the server
        // and a's local friend info for b.
        row.findViewById(R.id.options).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("msg-user-a").friends.containsKey(b)
                        && BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(b) != null;
            }
        });
    }

    @Test
    public void wrongOldPasswordShowsTheServersReason() throws Exception {
        register("pwd-user-1");
        // A copy of the stored password bytes, compared after the failed change to show that the
        // server kept the old password.
        final byte[] before = server.user("pwd-user-1").password.clone();
        Activity main = openMore();
        click(main, R.id.more_setting);
        Activity setting = next(main);
        assertEquals(SettingActivity.class, setting.getClass());
        click(setting, R.id.change_password);
        final Activity change = next(setting);
        // The change-password form's views are taken by position in the content view's first
        // child: old password, new password, then the submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) change.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("not-my-password");
        ((EditText) form.getChildAt(1)).setText("new-secret");
        form.getChildAt(2).performClick();
        // The expected text is RetCodes' message for the server's password-error code, so the
        // screen must show the server's reason.
        final String reason = RetCodes.getRetString(SdkServer.RET_PSW_ERR);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(change).contains(reason);
            }
        });
        assertTrue(Arrays.equals(before, server.user("pwd-user-1").password));
        // After the failure the change screen stays open for another try.
        assertTrue(!change.isFinishing());
    }
}
