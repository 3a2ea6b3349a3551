/*
 * Hosts the family-record screens in one container. On start it reads the stored profile's mobile
 * number and shows a prompt to add one if it is empty, or the record list otherwise.
 * showRecordList and showPersonInfoMobile replace the container without a back-stack entry, so
 * they act as the root screen. switchFragment pushes a page onto the back stack under its class
 * name, which lets other screens pop back to it by name.
 */
package com.evrodor.dingbox.ui.record;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.bean.PersonInfo;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.ui.personInfo.PersonInfoMobileFragment;

public class RecordListActivity extends BaseActivity {
    private DingLoaddingDialog loadingDialog = null;

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_record_list;
    }

    /**
     * Starts this activity from any Context with a plain explicit Intent.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, RecordListActivity.class));
    }

    @Override
    public void initView() {
        //判断手机号码
        String mobileNum = PersonInfo.loadPersonInfo().getMobileNum();
        // TextUtils.isEmpty treats both null and "" as missing, and in either case the phone
        // prompt is shown instead of the list.
        if (TextUtils.isEmpty(mobileNum)) {
            showPersonInfoMobile();
        } else {
            showRecordList();
        }
    }


    @Override
    public void initData() {
    }

    public void reload() {
    }


    /**
     * 切换fragment
     *
     * @param fragment 要显示的fragment
     */
    public void switchFragment(Fragment fragment) {

        // The back-stack name and tag are the fragment's simple class name, which popBackStack
        // uses to unwind to a page, such as DisplayWebFragment. commitAllowingStateLoss lets the
        // commit go through even after the activity state is saved, at the cost of possibly losing
        // it on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.record_fragment_container, fragment, fragment.getClass().getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    public void showRecordList() {
        // Plain commit with no addToBackStack, so the list is the bottom screen and back leaves
        // the activity.
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            RecordListFragment listFragment = new RecordListFragment();
            transaction.replace(R.id.record_fragment_container, listFragment, RecordListFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    /**
     * 显示补手机号码提示
     */
    public void showPersonInfoMobile() {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            PersonInfoMobileFragment personInfoMobileFragment= new PersonInfoMobileFragment();
            // The flag is set before the transaction commits. The prompt is tagged with
            // RecordListFragment's name, the same tag the list uses.
            personInfoMobileFragment.setFromFamily(true);
            transaction.replace(R.id.record_fragment_container, personInfoMobileFragment, RecordListFragment.class.getSimpleName());
            transaction.commit();
        }
    }
}
