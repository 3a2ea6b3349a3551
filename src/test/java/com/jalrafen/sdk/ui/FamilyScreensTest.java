/*
 * Drives the family screens against the test server. The tests search accounts from the family
 * screen's "+" button, ask a found user to be family, check the not-found state, and rename and
 * then remove an accepted family member. openSearch and search hold the shared navigation and
 * query steps. Each register call is followed by work done as that user, so the tests switch users
 * by registering, and every asynchronous server answer is awaited with waitFor.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.feature.friends.FamilyActivity;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.ui.common.RenameActivity;
import com.jalrafen.sdk.ui.feature.friends.FamilyManagementActivity;
import com.jalrafen.sdk.ui.feature.friends.FamilySettingActivity;
import com.jalrafen.sdk.ui.feature.friends.SearchActivity;
import com.jalrafen.stub.SdkServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FamilyScreensTest extends SdkScreens {

    /** Family → management → search, as the family screen's "+" leads */
    private static Activity openSearch() {
        // MainActivity opens the family screen so from its notifications
        Activity family = open(new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class));
        // title_tv_right is the family screen's "+" button. Each step asserts the class of the
        // next activity, so a wrong route fails at the step where it happens.
        click(family, R.id.title_tv_right);
        Activity management = next(family);
        assertEquals(FamilyManagementActivity.class, management.getClass());
        click(management, R.id.search);
        Activity search = next(management);
        assertEquals(SearchActivity.class, search.getClass());
        return search;
    }

    /**
     * Types the account into the search box and fires the IME search action directly, as the
     * keyboard's search key would. Results arrive asynchronously, so callers wait on the list or
     * the no-result layout afterwards.
     */
    private static void search(final Activity search, String account) throws Exception {
        AutoCompleteTextView edit = (AutoCompleteTextView) search.findViewById(R.id.search_edit);
        edit.setText(account);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void userFoundAndAskedToBeFamily() throws Exception {
        register("family-mum");
        register("family-son");
        final Activity search = openSearch();
        search(search, "family-mum");
        final ListView list = (ListView) search.findViewById(R.id.listview);
        // The adapter fills only after the server answers, so the count is polled rather than
        // checked once. An exact account name is expected to give exactly one row.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        texts(search);
        assertEquals("family-mum", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The row's add button sends the request. Both conditions must hold before the wait ends:
        // the request is in mum's inbox on the server, and the search screen is finishing.
        list.getChildAt(0).findViewById(R.id.add).performClick();
        final SdkServer.User mum = server.user("family-mum");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mum.inbox.size() == 1 && search.isFinishing();
            }
        });
    }

    @Test
    public void unknownAccountShowsNotFound() throws Exception {
        register("family-lone");
        final Activity search = openSearch();
        // An account the server doesn't know leaves the list empty and makes the screen show its
        // no-result layout, which must contain the not-found string.
        search(search, "nobody-here");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.findViewById(R.id.no_result_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(texts(search).contains(search.getString(R.string.tn_rt_user_not_found)));
    }

    @Test
    public void familyRemarkedAndRemoved() throws Exception {
        // two users made family: a request, and its acceptance from the messages
        register("family-dad");
        // getUid is read right after each register, so dad and girl hold the uids of the two
        // accounts just created.
        final long dad = BaseApplication.mQQCore.mAccountManager.getUid();
        register("family-girl");
        final long girl = BaseApplication.mQQCore.mAccountManager.getUid();
        UserInfoEntity dadInfo = new UserInfoEntity();
        dadInfo.healthid = dad;
        // Only healthid is set on the entity, and the request goes out as girl, the user
        // registered last.
        BaseApplication.mQQCore.mMemoBoxFriendManager.tryAddNewFriendReq(dadInfo, "");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("family-dad").inbox.size() == 1;
            }
        });
        // Registering dad again lets his message list load girl's request. Accepting the first
        // message there then makes the two family.
        register("family-dad");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.mQQCore.mMemoBoxMessageManager.getMessageList().size() == 1;
            }
        });
        BaseApplication.mQQCore.mMemoBoxFriendManager.tryAddNewFriendReq(
                BaseApplication.mQQCore.mMemoBoxMessageManager.getMessageList().get(0));
        // Waits until girl appears in dad's local friend info, so the family management list
        // opened next has a row for her.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(girl) != null;
            }
        });

        Activity family = open(new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class));
        click(family, R.id.title_tv_right);
        Activity management = next(family);
        ListView list = (ListView) management.findViewById(R.id.listview);
        texts(management);
        // Row 0 is girl, who is dad's only family member at this point.
        list.getChildAt(0).findViewById(R.id.item_lay).performClick();
        final Activity setting = next(management);
        assertEquals(FamilySettingActivity.class, setting.getClass());

        // remark
        click(setting, R.id.set_tag);
        Activity rename = next(setting);
        assertEquals(RenameActivity.class, rename.getClass());
        ((EditText) rename.findViewById(R.id.edit)).setText("My girl");
        // Saving the remark sends it to the server. The wait checks dad's friend entry for girl on
        // the server side, not the local copy.
        click(rename, R.id.title_tv_right);
        final SdkServer.User dadOnServer = server.user("family-dad");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "My girl".equals(dadOnServer.friends.get(girl).getTagName());
            }
        });

        // remove
        click(setting, R.id.remove);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dadOnServer.friends.isEmpty() && setting.isFinishing();
            }
        });
    }
}
