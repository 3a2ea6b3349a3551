/*
 * Shows one medication-box record: its status banner, the pills of its alarm, the open, close,
 * skip, postpone and taken actions logged against it, and the box it belongs to. getIntentBundle
 * looks the record up from the intent extras, and finishes the activity if none is found. initView
 * binds the views, and initData fills them from mRecord, so initData needs both of them done
 * first. The "mark taken" button either opens RecordTakenActivity or changes the record in place
 * and posts a RecordChangeEvent. Since this activity is registered on the bus, onRecordChanged
 * swaps in the new record and re-runs initData to redraw.
 */
package com.jalrafen.sdk.ui.feature.record;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.app.RecordChangeEvent;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.FAQUtil;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecordDetail;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.common.MyPillAdapter;
import com.jalrafen.sdk.ui.widget.LinearLayoutForListView;
import com.jalrafen.sdk.ui.widget.MeasuerListView;
import com.jalrafen.sdk.utils.tools.TimeUtils;
import com.jalrafen.sdk.utils.tools.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordDetailActivity extends BaseActivity {

    private static final String TAG = RecordDetailActivity.class.getSimpleName();
    TextView mButton;
    ViewGroup mTabLayout;
    TextView mTabLeft;
    TextView mTabRight;
    ViewGroup mDetailLayout;
    ViewGroup mDetailOther;
    // box status
    ViewGroup mBoxStatusLayout;
    TextView mBoxStatus;

    BoxRecord mRecord;
    MyPillAdapter mPillsAdapter;
    LinearLayoutForListView mPillsListView;

    /**
     * Holds a copy of the record's action list that ActionAdapter reads. initData clears and
     * refills it on every call, so repeated calls do not duplicate rows.
     */
    List<BoxRecordDetail> mDetailList = new ArrayList<>();
    MeasuerListView mDetailListView;

    /**
     * Formatted alarm or open time from getTime, reused by each status banner in initData.
     */
    String time;
    boolean isFromFamily;
    String name;
    boolean mIsChanged;


    /**
     * Analytics attributes passed to trackEvent in onCreate. "Entry" is 2 for a family member's
     * record and 1 for the user's own. "Type" is 1 for open box, 3 unsure, 2 missed, 4 skipped and
     * 0 taken.
     */
    Map<String, Object> checkRecordAttributes = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnaliticsEvents.trackEvent(AnaliticsEvents.CHECK_RECORD_DETAIL, checkRecordAttributes);
        // Registers for RecordChangeEvent so onRecordChanged can refresh the screen; onDestroy
        // undoes this.
        EventBus.defaultBus().register(this);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(SDKSetting.IS_MEMO_APP?R.layout.activity_record_detail:R.layout.sdk_activity_record_detail);
    }

    @Override
    protected boolean getIntentBundle() {
        boolean result = true;
        if (getIntent() != null) {
            // Missing numeric extras default to 0. Records from the family screen are looked up by
            // uid as well as box address and record time; the user's own records need only the
            // address and time.
            isFromFamily = getIntent().getStringExtra("from_activity").equals(Constants.FAMILY_ACTIVITY);
            long uid = getIntent().getLongExtra("uid", 0);
            long milli = getIntent().getLongExtra("record_id", 0);
            String addr = getIntent().getStringExtra("bleAddress");

            if (!isFromFamily) {
                mRecord = BaseApplication.mQQCore.mMemoBoxRecordManager.findRecord(addr, milli);
            } else {
                mRecord = BaseApplication.mQQCore.mMemoBoxFriendManager.findRecord(uid, addr, milli);
            }

            // With no matching record the screen cannot render, so it finishes and returns false.
            // If there is no intent at all, the method returns true and mRecord stays null.
            if (mRecord == null) {
                LogUtils.e(TAG, String.format("not found record: uid:%d, milli:%d, addr:%s", uid, milli, addr));
                finish();
                result = false;
            } else {
                checkRecordAttributes.put("Entry", isFromFamily?2:1);
            }
        }
        return result;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.details));
        setLeftTitle(R.string.tab_records);
    }

    @Override
    protected void onRightBtnClicked() {
        // In the memo app, help comes from the help-center proxy, and nothing happens if that
        // proxy is absent. Unsure records get the unsure FAQ; other records get the family or own
        // missed-record FAQ. Otherwise a fixed help article opens in a web page. The right button
        // is only set up in initData for missed, skipped or unsure records.
        boolean isMemo = SDKSetting.IS_MEMO_APP;
        if (isMemo) {
            InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy()
                                                                         .getSettingProxy();
            if (settingProxy == null) {
                return;
            }
            if (mRecord.isUnsure()) {
                int unsureFAQ = FAQUtil.getUnsureRecordFAQ();
                settingProxy.startHelpCenterDetail(this, unsureFAQ, "");
            } else {
                int faq = isFromFamily ? FAQUtil.getFamilyMissRecordFAQ() : FAQUtil.getMyMissRecordFAQ();
                settingProxy.startHelpCenterDetail(this, faq, "");
            }
        } else {
            WebUtils.loadUrl(RecordDetailActivity.this, "https://helpdesk.example/hc/kb/article/221291");
        }

    }

    @Override
    protected void initView() {
        mButton = (TextView) findViewById(R.id.detail_button);
        mTabLayout = (ViewGroup) findViewById(R.id.detail_tab_layout);
        mTabLeft = (TextView) findViewById(R.id.detail_tab_left_text);
        mTabRight = (TextView) findViewById(R.id.detail_tab_right_text);
        mDetailLayout = (ViewGroup) findViewById(R.id.detail_layout);
        mDetailOther = (ViewGroup) findViewById(R.id.detail_other);
        mBoxStatusLayout=(ViewGroup) findViewById(R.id.box_status_item_layout);
        mBoxStatus = (TextView) findViewById(R.id.box_item_status);
        mDetailListView = (MeasuerListView) findViewById(R.id.action_listview);
        mPillsListView = (LinearLayoutForListView) findViewById(R.id.alarm_pills_item_record);
    }

    @Override
    protected void initData() {

        mPillsAdapter = new MyPillAdapter(this);
        mPillsListView.setAdapter(mPillsAdapter);

        mDetailList.clear();
        List<BoxRecordDetail> list = mRecord.getDetailList();
        if (list != null) {
            mDetailList.addAll(list);
        }
        mDetailListView.setAdapter(new ActionAdapter());
        mBoxStatusLayout.setOnClickListener(this);
        updateBoxStatus();

        mButton.setOnClickListener(this);
        // canMarkToTaken takes seconds, so milliseconds are divided by 1000; for example, 5,500 ms
        // becomes 5. The button starts visible only when the record can still be marked and is the
        // user's own.
        int now = (int) (System.currentTimeMillis() / 1000);
        if (mRecord.canMarkToTaken(now)) {
            mButton.setVisibility(isFromFamily ? View.GONE : View.VISIBLE);
        } else {
            mButton.setVisibility(View.GONE);
        }

        time = getTime(mRecord);

        List<BoxAlarmDescEntity> alarmList = mRecord.getBoxAlarm().getAlarmDescList();
        mPillsAdapter.update(alarmList);
        // The first matching status wins, in this order: open box, unsure, missed, skipped, taken.
        // Open box, unsure and taken hide the button. Missed and skipped keep the visibility
        // chosen above.
        if (mRecord.isOpenBox()) {
            mDetailOther.setVisibility(View.GONE);
            mButton.setVisibility(View.GONE);
            mBoxStatusLayout.setVisibility(View.GONE);
            checkRecordAttributes.put("Type", 1);
        } else if (mRecord.isUnsure()) {
            mTabLayout.setBackgroundResource(R.drawable.orange_bg);
            mTabLeft.setText(getString(R.string.alarm_at, time));
            mTabRight.setText(getString(R.string.unknown_uppercase));
            mButton.setVisibility(View.GONE);
            checkRecordAttributes.put("Type", 3);
        }
        else if (mRecord.isMissed()) {
            mTabLeft.setText(getString(R.string.alarm_at, time));
            mTabLayout.setBackgroundResource(R.drawable.details_miss_bg);
            mTabRight.setText(getString(R.string.missed_uppercase));

            checkRecordAttributes.put("Type", 2);
        } else if (mRecord.isSkip()) {

            mTabLeft.setText(getString(R.string.alarm_at, time));
            mTabLayout.setBackgroundResource(isFromFamily ? R.drawable.detail_skip
                                                          : R.drawable.details_miss_bg);
            mTabRight.setText(getString(R.string.skiped));
            checkRecordAttributes.put("Type", 4);
        } else if (mRecord.isTaken()) {
            mTabLeft.setText(getString(R.string.alarm_at, time));
            mTabLayout.setBackgroundResource(R.drawable.details_taken_bg);
            mTabRight.setText(getString(R.string.taken_upppercase));
            mButton.setVisibility(View.GONE);
            checkRecordAttributes.put("Type", 0);
        }
        // Virtual boxes have no physical box to show, so the status row is hidden whatever the
        // status branch set.
        if(MemoBoxCommon.isAppVirtualBox(mRecord.getDeviceId())){
            mBoxStatusLayout.setVisibility(View.GONE);
        }
        mDetailLayout.setVisibility(mDetailList.size() > 0 ? View.VISIBLE : View.GONE);

        setTransition();


        // The help button is offered only for missed, skipped or unsure records, matching the
        // cases handled in onRightBtnClicked.
        if (mRecord.isMissedOrSkip() || mRecord.isUnsure()) {
            setTitleText(RIGHT,R.string.help_info, R.drawable.icon_question_red);
        }
    }

    /**
     * Makes mBoxStatus grow horizontally from 70% to full width when it appears inside
     * mBoxStatusLayout. The delay is 0 so it starts at once, and it runs 50 ms shorter than the
     * transition's default appearing duration: with the default 300 ms that is 250 ms.
     */
    private void setTransition() {
        LayoutTransition transition = new LayoutTransition();
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("scaleX", 0.7f, 1f);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mBoxStatus, pvh).setDuration(
            transition.getDuration(LayoutTransition.APPEARING) - 50);
        transition.setAnimator(LayoutTransition.APPEARING, animator);
        transition.setStartDelay(LayoutTransition.APPEARING,0);
        mBoxStatusLayout.setLayoutTransition(transition);
    }

    /**
     * Chooses the time shown in the banner from the record's action code. Open-box records (0) use
     * the open time, or the close time when the open time is 0. Codes 1 to 3 and the unsure code
     * use the alarm's next time, or the record's display time when the alarm is null. Any other
     * code gives an empty string.
     */
    private String getTime(BoxRecord record) {
        int action = record.getAction();
        String timetxt = "";
        switch (action) {
            case 0:
                // open box record: prefer the open time, fall back to the close time
                timetxt = TimeUtils.getTime(record.getOpenBoxTime() > 0 ? record.getOpenBoxTime()
                                                                        : record.getCloseBoxTime());
                break;

            case 1:
            case 2:
            case 3:
            case MemoBoxCommon.RECORD_TYPE_UNSURE_VALUE:
                BoxAlarmEntity alarm = record.getBoxAlarm().getAlarm();
                if (alarm != null) {
                    timetxt = TimeUtils.getTime(alarm.getAlarmTimeNext());
                } else {
                    LogUtils.e(TAG, "getTimeByString: alarm time is null");
                    timetxt = TimeUtils.getTime(record.getDisplayTime());
                }
                break;
        }
        return timetxt;
    }



    @Override
    protected void onDestroy() {
        // Exceptions from unregister are swallowed so that super.onDestroy always runs.
        try {
            EventBus.defaultBus().unregister(this);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onDebounceClick(View view) {
        int id = view.getId();

        // For a real box, a non-empty list from getRecordListRange sends the user to
        // RecordTakenActivity to choose a record, and this one is left unchanged. A virtual box,
        // or an empty list, marks this record taken directly.
        if (id == R.id.detail_button) {
            boolean isVirtualBox = MemoBoxCommon.isAppVirtualBox(mRecord.getDeviceId());
            if(!isVirtualBox){
                List<BoxRecord> recordList = BaseApplication.mQQCore.mMemoBoxRecordManager.getRecordListRange(mRecord);
                if (recordList.size() > 0) {
                    Intent intent = new Intent(this, RecordTakenActivity.class);
                    intent.putExtra("record", mRecord);
                    startActivity(intent);
                    return;
                }
            }


            // Flags the record as changed for the event. The record returned by
            // changeMissedToTaken replaces mRecord, and the event carries it to subscribers, this
            // activity included, which then redraws through onRecordChanged.
            mIsChanged = true;
            mRecord = BaseApplication.mQQCore.mMemoBoxRecordManager
                .changeMissedToTaken(mRecord,null);
            AnaliticsEvents.trackEvent(AnaliticsEvents.MARK_TAKEN, "Result", 1);
            EventBus.defaultBus().post(new RecordChangeEvent(mRecord, mIsChanged));
        } else if (id == mBoxStatusLayout.getId()) {
            updateBoxStatus();
            if (mBoxStatus.getVisibility() == View.VISIBLE) {
                mBoxStatus.setVisibility(View.GONE);
            } else {
                mBoxStatus.setVisibility(View.VISIBLE);
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_DEVICE_NAME, "Entry", 2);
            }
        }
    }

    @Subscribe
    public void onRecordChanged(RecordChangeEvent event) {
        mRecord = event.record;
        initData();
    }


    /**
     * Open-box records leave the text, color and background as they were; every other record shows
     * its box name in gray on the box background.
     */
    private void updateBoxStatus() {
        if (!mRecord.isOpenBox()) {
            mBoxStatus.setText(mRecord.getBoxName());
            mBoxStatus.setTextColor(getResources().getColor(R.color.basic_gray));
            mBoxStatusLayout.setBackgroundResource(R.drawable.name_box);
        }
    }
    /**
     * Rows for mDetailList, built from adapter_record_action and reused through ViewHolder tags.
     */
    public class ActionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDetailList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDetailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder ui;
            if (convertView == null) {
                ui = new ViewHolder();
                convertView = LayoutInflater.from(RecordDetailActivity.this).inflate(R.layout.adapter_record_action, null);
                ui.time = (TextView) convertView.findViewById(R.id.detail_time);
                ui.text = (TextView) convertView.findViewById(R.id.detail_text);
                ui.devider = convertView.findViewById(R.id.devider);
                convertView.setTag(ui);
            } else {
                ui = (ViewHolder) convertView.getTag();
            }
            BoxRecordDetail detialAction = mDetailList.get(position);

            // Each row shows the action time, then a label chosen by detail type. Type 3 formats
            // extra data as the postponed-to time. Types 0 and 1 name the box. Types 2 and 5 show
            // skipped and taken. Other types set no label.
            String time = TimeUtils.getTime(detialAction.getActionTime());
            ui.time.setText(time);
            // 3: postponed, 0: open, 1: close, 2: skipped, 5: taken
            int type = detialAction.getDetailType();
            if (type == 3) {
                ui.text.setText(getString(R.string.postponed_to, TimeUtils.getTime((int)detialAction.getExtraData())));
            } else if (type == 0) {
                ui.text.setText(getString(R.string.open_memo_box, mRecord.getBoxName()));
            } else if (type == 1) {
                ui.text.setText(getString(R.string.close_memo_box, mRecord.getBoxName()));
            } else if (type == 2) {
                ui.text.setText(getString(R.string.skiped));
            } else if (type == 5) {
                ui.text.setText(getString(R.string.taken));
            }

            // The divider is hidden on the last row only; with three rows, position 2 has none and
            // positions 0 and 1 keep theirs.
            ui.devider.setVisibility((position == mDetailList.size() - 1) ? View.GONE : View.VISIBLE);
            return convertView;
        }

        class ViewHolder {
            TextView time;
            TextView text;
            View devider;
        }
    }

}
