/*
 * Covers supervision from the carer's side. The first test registers two accounts so the server
 * knows the one being searched for. It then walks the third tab to the add-user screen, searches
 * by account id, and sends a request. It waits for that request to land in the searched user's
 * inbox before checking that the supervise manager holds the user. The second test saves a carer
 * identity before the main screen opens and reads what each tab shows.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.AddSuperviseMemoBoxActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.AddSuperviseUserActivity;
import com.jalrafen.sdk.ui.widget.CustomTabWidget;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuperviseScreensTest extends SdkScreens {

    @Test
    public void userAskedToBeLookedAfter() throws Exception {
        register("grandpa");
        register("carer");
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((CustomTabWidget) main.findViewById(R.id.main_custom_tabwidget)).getChildTabViewAt(2).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The layout pass gives more_memoboxadd a size, which click's tappable check requires.
        texts(main);
        click(main, R.id.more_memoboxadd);
        Activity choose = next(main);
        assertEquals(AddSuperviseMemoBoxActivity.class, choose.getClass());
        click(choose, R.id.rl_addtrust_friend);
        final Activity add = next(choose);
        assertEquals(AddSuperviseUserActivity.class, add.getClass());
        AutoCompleteTextView edit = (AutoCompleteTextView) add.findViewById(R.id.search_edit);
        edit.setText("grandpa");
        // The search reply comes back asynchronously, so the adapter count is polled until it
        // shows the single match.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView list = (ListView) add.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        texts(add);
        // The earlier texts(add) laid the list out, so its first row exists as a child view.
        list.getChildAt(0).findViewById(R.id.add).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits both for the request in the searched user's inbox and for the add
                // screen to close itself.
                return server.user("grandpa").inbox.size() == 1 && add.isFinishing();
            }
        });
        // waiting for grandpa's answer
        assertEquals("grandpa", BaseApplication.mQQCore.mMemoBoxSuperviseManager.findSuperviseWithID(
                String.valueOf(server.user("grandpa").uid)).nickName);
    }

    @Test
    public void supervisorTabsShowTheLookedAfter() throws Exception {
        register("carer-2");
        // the identity the setting screen saves for a carer
        PreferencesUtils.saveAccountIdentity(0);
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        CustomTabWidget tabs = (CustomTabWidget) main.findViewById(R.id.main_custom_tabwidget);
        // With no one supervised yet, the first tab shows the no_supervise text.
        assertTrue(texts(main).contains(main.getString(R.string.no_supervise)));
        tabs.getChildTabViewAt(1).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(main).contains(main.getString(R.string.help_center)));
        tabs.getChildTabViewAt(2).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The third tab shows the account's own id.
        assertTrue(texts(main).contains("carer-2"));
    }
}
