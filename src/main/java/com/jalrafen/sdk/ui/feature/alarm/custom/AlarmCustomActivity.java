/*
 * Hosts three alarm customisation fragments behind a tab group and writes the per-day offsets from
 * the visible one back to the shared BoxAlarmEntity held by GlobalStaticData. initData needs that
 * entity to exist, resets its initial alarm time, and opens fragment 0, or fragment 1 when the
 * entity already repeats every two days. Tab callbacks swap fragments through showFragment, which
 * records the visible one in fragmentPostion. The right toolbar button asks the visible fragment
 * for its list, copies seven offsets into the entity, returns RESULT_OK and closes.
 */
package com.jalrafen.sdk.ui.feature.alarm.custom;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.GlobalStaticData;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.widget.TabButtonGroup;

import java.util.ArrayList;

public class AlarmCustomActivity extends BaseActivity implements TabButtonGroup.TabButtonCheckLisenter,AlarmCustomWeekendFragment.WeekendWithNomalModeChangeLisenter{

    private TabButtonGroup tabbuttongrop;
    /**
     * Fragments cached by tab position (0 weekend, 1 every two days, 2 once a week), created on
     * first show and kept afterwards so their edited state survives tab switches.
     */
    private BaseFragment[] fragments = new BaseFragment[3];
    private BaseFragment showingFragment;
    /**
     * Position of the fragment last shown; onRightBtnClicked saves from this fragment's list.
     */
    private int fragmentPostion = 0;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView( SDKSetting.IS_MEMO_APP?R.layout.activity_alarmcustom:R.layout.sdk_activity_alarmcustom);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(R.string.xljgg_activity_alarm_custom__title);
        mtitleLeft.setText(R.string.cancel);
        mtitleRight.setText(R.string.done);
    }

    @Override
    protected void initView() {
        tabbuttongrop=(TabButtonGroup)findViewById(R.id.tabbuttongrop);
        tabbuttongrop.setTabButtonCheckLisener(this);
    }



   private BoxAlarmEntity mBoxAlarmEntity;
    @Override
    protected void initData() {

        // Without a shared entity there is nothing to edit, so the screen closes at once and the
        // fragment manager and fragments stay unset.
        if(GlobalStaticData.getBoxAlarmEntity()==null){
            finish();
        }else {
            fragmentManager = getFragmentManager();
            GlobalStaticData.getBoxAlarmEntity().resetAlarmTimeInitToToday();
            // Fragment 0 is always created first, so fragments[0] exists before any tab callback
            // casts it; in two-day mode both 0 and 1 get created and 1 ends up visible.
            showFragment(0);
            int device_type = getIntent().getIntExtra("device_type", 0);

            tabbuttongrop.initData(new String[]{getString(R.string.customize_view_weekend_delay_button), getString(R.string.customize_view_every_2_day_button), getString(R.string.customize_view_once_a_week_button)});
            if (GlobalStaticData.getBoxAlarmEntity().isRepeatEveryTwoday()) {
                tabbuttongrop.setTabButtonState(true, 1);
                showFragment(1);
            }

            // Device type 3 hides the second tab (every two days); a missing extra defaults to 0,
            // which keeps it.
            if (device_type == 3) tabbuttongrop.getChildAt(1).setVisibility(View.GONE);
        }


    }

    /**
     * Adds the fragment to the container only on first use, then hides the previous one and shows
     * the chosen one in a single transaction. Hiding rather than replacing keeps each fragment's
     * views and edited list alive.
     */
    private void showFragment(int position) {
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        if(fragments[position]==null) {
            fragments[position] = newFragment(position);
            fragmentTransaction.add(R.id.framelayout, fragments[position]);

        }
        if(showingFragment!=null){fragmentTransaction.hide(showingFragment);}
        fragmentTransaction.show(fragments[position]);
        fragmentTransaction.commit();
        showingFragment=fragments[position];
        fragmentPostion=position;

    }
    /**
     * Maps tab position to fragment class; any other position yields null. Only the weekend
     * fragment gets this activity as its mode-change listener.
     */
    private  BaseFragment newFragment(int position) {
        BaseFragment baseFragment = null;
        switch (position) {
            case 0:
                baseFragment = new AlarmCustomWeekendFragment();
                ((AlarmCustomWeekendFragment) baseFragment).setModeChangeLisenter(this);
                break;
            case 1:
                baseFragment = new AlarmCustomNextDayFragment();
                break;
            case 2:
                baseFragment = new AlarmCustomOnceFragment();
                break;

        }
        return baseFragment;
    }
    @Override
    public void onDebounceClick(View v) {

    }

    /**
     * Casts the cached fragment at the given position to its concrete type to fetch its list; a
     * position outside 0 to 2 returns null. For position 1 the fragment's call also changes the
     * entity's start time and repeat mode.
     */
    private ArrayList<AlarmCustomInfo> getAlarmCustomInfoList(int fragmentPostion){
        ArrayList<AlarmCustomInfo> alarmCustomInfoList=null;
        switch (fragmentPostion){
            case 0:
                alarmCustomInfoList=((AlarmCustomWeekendFragment) fragments[fragmentPostion]).getAlarmCustomInfoList();
                break;
            case 1:
                alarmCustomInfoList=((AlarmCustomNextDayFragment) fragments[fragmentPostion]).getAlarmCustomInfoList();
                break;
            case 2:
                alarmCustomInfoList=((AlarmCustomOnceFragment) fragments[fragmentPostion]).getAlarmCustomInfoList();
                break;
        }
       return alarmCustomInfoList;
}

    private static final String LOG_TAG = "[Alarm]"+AlarmCustomActivity.class.getSimpleName();
    @Override
    protected void onRightBtnClicked() {

         mBoxAlarmEntity=GlobalStaticData.getBoxAlarmEntity();
        ArrayList<AlarmCustomInfo> listData = getAlarmCustomInfoList(fragmentPostion);
        // Expects at least seven entries, one per day index 0 to 6; a disabled day is stored as
        // AppConstants.TimeSpecial.DISABLE_TIME instead of its offset.
        for(int i=0;i<7;i++){
           AlarmCustomInfo info=listData.get(i);
            if (!info.isEnabled()) {
            mBoxAlarmEntity.setCustomizeOffset(i,AppConstants.TimeSpecial.DISABLE_TIME);
        }else{
            mBoxAlarmEntity.setCustomizeOffset(i,info.getOffset());
        }


        }

        setResult( Activity.RESULT_OK);
        finish();
    }
    @Override
    public void onTabButtonChecked(String buttonID) {
        // The tab button ID must be a numeric string equal to a fragment position, otherwise
        // parseInt throws NumberFormatException.
        int id=Integer.parseInt(buttonID);
        showFragment(id);
        if(id==0){
            ((AlarmCustomWeekendFragment)fragments[0]).isWeekendMode(true);
        }
    }

    @Override
    public void onDefaultTabState() {
        showFragment(0);
        ((AlarmCustomWeekendFragment)fragments[0]).isWeekendMode(false);
    }

    @Override
    public void nomalModeChange() {
        tabbuttongrop.setTabButtonState(false,0);
    }
}
