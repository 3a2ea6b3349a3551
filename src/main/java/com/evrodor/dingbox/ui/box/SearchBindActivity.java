/*
 * Hosts the box search flow in one container, starting either with the pairing tips fragment or
 * directly with SearchBoxFragment and a keyword. A search_tips extra set to true shows the tips;
 * otherwise a barcodeDate extra becomes the keyword. searchKeyword is shared state:
 * showSearchFragment overwrites it only with a non-empty value, so later calls from Bluetooth
 * enablement or from the tips fragment reuse the last real keyword. The status bar is tinted blue
 * while the activity is open and set to grey when it is destroyed.
 */
package com.evrodor.dingbox.ui.box;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.StatusBarUtil;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;

/**
 * 搜索绑定页面
 */

public class SearchBindActivity extends BaseBLEActivity {

    /**
     * Starts empty; initData may assign it straight from the barcodeDate extra, while
     * showSearchFragment replaces it only with non-empty values.
     */
    private String searchKeyword = "";

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_searchbind;
    }

    @Override
    public void initView() {
        if (bleSupported) {
            showSearchFragment(searchKeyword);
        }

        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.ding_blue));
    }

    @Override
    public void initData() {
        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("search_tips") && intent.getBooleanExtra("search_tips", false)) {
                showTipsFragment();
                return;
            }

            if (intent.hasExtra("barcodeDate")) {
                searchKeyword = getIntent().getStringExtra("barcodeDate");
            }
        }

        showSearchFragment(searchKeyword);
    }

    public void showTipsFragment() {
        HomeSearchBoxTipsFragment fragment = HomeSearchBoxTipsFragment.newInstance();
        replaceFragment(R.id.ding_searchbindactivity_framelayout, fragment);
    }

    public void showSearchFragment(String searchKeyword) {
        if(!TextUtils.isEmpty(searchKeyword)){
            this.searchKeyword = searchKeyword;
        }

        // Adds rather than replaces and puts the transaction on the back stack, so back removes
        // the search fragment and shows what lies beneath it. commitAllowingStateLoss avoids the
        // exception a plain commit throws after state is saved.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.ding_searchbindactivity_framelayout, SearchBoxFragment.newInstance(this.searchKeyword))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // With an empty back stack, a first visible HomeSearchBoxTipsFragment handles back;
        // otherwise the default handling applies.
        if (count == 0) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof HomeSearchBoxTipsFragment) {
                ((HomeSearchBoxTipsFragment) fragment).handleBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public Fragment getCurrentFragment() {
        Fragment currentFragment = null;
        // Returns the first visible fragment in the manager's list order, or null when none is
        // visible.
        for (Fragment tempFragment : getSupportFragmentManager().getFragments()) {
            if (tempFragment != null && tempFragment.isVisible()) {
                currentFragment = tempFragment;
                break;
            }
        }
        return currentFragment;
    }

    public static void launchTips(Context context) {
        Intent intent = new Intent(context, SearchBindActivity.class);
        // initData reads this flag to show the tips instead of the search screen.
        intent.putExtra("search_tips", true);
        context.startActivity(intent);
    }

    @Override
    public void onBleEnabled() {
        super.onBleEnabled();
        // Once Bluetooth is turned on, adds a search fragment using the stored keyword.
        showSearchFragment(searchKeyword);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.ding_grey));
    }
}
