package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.feature.friends.FamilyActivity;
import com.jalrafen.sdk.ui.feature.friends.FamilyManagementActivity;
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
        click(family, R.id.title_tv_right);
        Activity management = next(family);
        assertEquals(FamilyManagementActivity.class, management.getClass());
        click(management, R.id.search);
        Activity search = next(management);
        assertEquals(SearchActivity.class, search.getClass());
        return search;
    }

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
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        texts(search);
        assertEquals("family-mum", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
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
        search(search, "nobody-here");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.findViewById(R.id.no_result_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(texts(search).contains(search.getString(R.string.tn_rt_user_not_found)));
    }
}
