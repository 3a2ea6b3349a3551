/*
 * Renders one medication alarm card: a header with the base alarm time and repeat mode, a list of
 * pill descriptions, a colour-coded tip banner shown only for the current alarm, and edit and
 * delete controls. update() is the entry point. It stores the BoxAlarm, resolves the device
 * through the friend or own manager depending on alarmType, and then lays out the title and the
 * edit state. Skip, taken, postpone and delete actions go through the shared alarm managers in
 * BaseApplication.mQQCore, record an analytics event built from opAttributes, and then notify the
 * ItemClickListener. Call setAlarmType, setTakenListerner and update before any click, because the
 * handlers dereference mBoxAlarm and mItemClickListerner.
 */
package com.jalrafen.sdk.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.memobox.MemoBoxAlarmManager;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecordDetail;
import com.jalrafen.sdk.ui.common.MyPillAdapter;
import com.jalrafen.sdk.ui.feature.alarm.AlarmAddActivity;
import com.jalrafen.sdk.ui.feature.supervise.SuperviseAlarmAddActivity;
import com.jalrafen.sdk.ui.widget.syncView.MemoBoxSyncView;
import com.jalrafen.sdk.utils.common.lang.GMTime;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.SoundUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The view is its own OnClickListener, so every button routes through the single onClick below,
 * which dispatches on the id of the clicked view.
 */
public class AlarmMainItemView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "AlarmMainItemView";

    /**
     * Set in initView and used to load resources, animations and strings and to build the postpone
     * popup.
     */
    Context mContext;

    LinearLayoutForListView mPillsListView;

    MyPillAdapter mPillsAdapter;

    private TextView mHeaderTime, mHeaderRepeat;

    private View mDelItemImage, mEditItemImage;

    private TextView mTipTextView;

    ScaleHeightLinearLayout mTitleTipLayout;

    ViewGroup mTipOptionLayout;

    MeasureImageView mTipSkip;

    MeasureImageView mTipTaken, mTipPlus;

    /**
     * The alarm this card shows. update replaces it, and so do the return values of the skip,
     * taken and postpone calls, so later handlers act on the manager's updated copy.
     */
    private BoxAlarm mBoxAlarm;

    private MemoBoxAlarmManager mMemoBoxManager;

    ViewGroup mPupopPostGhost;

    TextView mPostponeTime;

    ScaleHeightRelativeLayout mAlarmItemLayout;

    ViewGroup mPillMainContainer,mContentLayout;



    /**
     * Guard that stops showTimeTip from starting a second pulse while one is running. It is set
     * when the pulse starts and cleared by the border flash's end, or by the pulse's end when the
     * tip is not visible.
     */
    boolean isAnimationRunning;

    View mBorderView;
    ViewGroup mBorderLayout;

    /**
     * Analytics attributes shared by every event from this card. Keys are never removed, so an
     * event carries whatever Entry, Type, Diff and Miss values were last stored, including Miss
     * from the most recent border flash.
     */
    Map<String, Object> opAttributes = new HashMap<String, Object>();

    /**
     * Friend user id. It is read only when alarmType equals FRIEND_ALARM, both to reach that
     * friend's alarm manager and to pass to the supervise editor.
     */
    long uid;

    /**
     * Cached by update and read by onClick to decide whether a tap may force the tip options.
     * showTimeTip uses its own local lookup instead of this field.
     */
    MemoBoxDeviceEntity device;

    /**
     * 0 by default, meaning the user's own alarm; FRIEND_ALARM switches every lookup, edit and
     * delete to the friend's alarm manager.
     */
    int alarmType = 0;

    /**
     * Tip colour levels passed to showTimeTip. updateTimeTip picks one from where the current time
     * falls inside the alarm's latency window.
     */
    public static int TYPE_GREEN = 1;

    public static int TYPE_RED = 2;

    public static int TYPE_YELLOW = 3;

    public final static int FRIEND_ALARM = 1;
    RelativeLayout rl_plus;

    private MemoBoxSyncView memoBoxSyncView;
    private View root;

    /**
     * Must be called before update, because update and showTitle read both values to choose
     * between the friend and own managers.
     */
    public void setAlarmType(int type, long uid) {
        alarmType = type;
        this.uid = uid;
    }

    public AlarmMainItemView(Context context) {
        this(context, null, 0);
    }

    /**
     * initView must run first: initData uses mPupopPostGhost and mPillsListView, which are found
     * during inflation.
     */
    public AlarmMainItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
        initData();
    }

    void initView(final Context context) {
        mContext = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout to it and returns this view, so
        // root is the card itself. Both layout variants must define every id looked up below, or
        // the listener setup that follows dereferences null.
        root = li.inflate(SDKSetting.IS_MEMO_APP ? R.layout.alarm_main_item : R.layout.sdk_alarm_main_item, this);

        mAlarmItemLayout = (ScaleHeightRelativeLayout) root.findViewById(R.id.alarm_item_layout);
        mHeaderTime = (TextView) root.findViewById(R.id.pills_time);
        mHeaderRepeat = (TextView) root.findViewById(R.id.pills_repeatmode);
        mPillsListView = (LinearLayoutForListView) root.findViewById(R.id.alarm_pills_item_record);
        mTipTextView = (TextView) root.findViewById(R.id.alarm_pills_title_tip_text);
        // The font is loaded from assets on every construction; createFromAsset throws if the
        // asset is absent.
        mTipTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "PingFang-ExtraLight.ttf"));
        mDelItemImage = root.findViewById(R.id.alarm_pills_item_delete);
        mEditItemImage = root.findViewById(R.id.alarm_pills_item_edit);
        mBorderView = root.findViewById(R.id.border);
        mBorderLayout = (ViewGroup) root.findViewById(R.id.border_layout);
        mContentLayout = (ViewGroup)root.findViewById(R.id.lay);
        mTitleTipLayout = (ScaleHeightLinearLayout) root.findViewById(R.id.alarm_pills_title_tip_layout);
        mTipOptionLayout = (ViewGroup) root.findViewById(R.id.tip_option_layout);
        mTipSkip = (MeasureImageView) root.findViewById(R.id.tip_skip);

        mTipPlus = (MeasureImageView) root.findViewById(R.id.tip_plus);
        rl_plus = (RelativeLayout) root.findViewById(R.id.rl_plus);
        memoBoxSyncView = (MemoBoxSyncView) root.findViewById(R.id.memoBoxSyncView);
        mTipTaken = (MeasureImageView) root.findViewById(R.id.tip_taken);
        mPupopPostGhost = (ViewGroup) root.findViewById(R.id.popup_post_ghost);
        mPostponeTime = (TextView) root.findViewById(R.id.postponed_time);

        mPillMainContainer = (ViewGroup) root.findViewById(R.id.alarm_pills_main_panel);


        mDelItemImage.setOnClickListener(this);
        mEditItemImage.setOnClickListener(this);
        mTipSkip.setOnClickListener(this);

        mTipPlus.setOnClickListener(this);
        mTipTaken.setOnClickListener(this);
        mPillMainContainer.setOnClickListener(this);

        // The long press opens the postpone popup above the plus button. The invisible ghost view
        // supplies the popup's measured size, so with the plus at x 200, width 60 and a ghost
        // width of 180, the x offset is 200 + 30 - 90 = 140. Returning true consumes the press, so
        // no plain click follows.
        mTipPlus.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupPostponeTime ppt = new PopupPostponeTime(mContext, mPostponeListener);
                int height = mPupopPostGhost.getMeasuredHeight();
                ppt.showAsDropDown(mTipPlus,
                        (int) mTipPlus.getX() + mTipPlus.getWidth() / 2 - mPupopPostGhost.getMeasuredWidth() / 2,
                        (int) mTipPlus.getY() - height - mTipPlus.getHeight());
                return true;
            }
        });

        // A long press opens the editor for this alarm. Friend alarms go to the supervise editor
        // together with uid, and own alarms go to AlarmAddActivity. Returning true keeps onClick
        // from also firing.
        mPillMainContainer.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                if (alarmType == FRIEND_ALARM) {
                    Intent i = new Intent(getContext(), SuperviseAlarmAddActivity.class);
                    i.putExtra("alarm_id", mBoxAlarm.getAlarm().getAlarmId());
                    i.putExtra("uid", uid);
                    getContext().startActivity(i);
                } else {
                    Intent i = new Intent(getContext(), AlarmAddActivity.class);
                    i.putExtra("alarm_id", mBoxAlarm.getAlarm().getAlarmId());
                    getContext().startActivity(i);
                }
                return true;
            }
        });
    }

    /**
     * The popup's three choices postpone by 3600, 5400 and 7200 seconds, that is 1, 1.5 and 2
     * hours, with Type codes 3.2, 3.3 and 3.4. A short tap on plus uses 3.1 for 30 minutes. Each
     * choice logs the minute gap, stores the manager's returned alarm and asks the listener to
     * refresh.
     */
    PopupPostponeTime.PostponeListener mPostponeListener = new PopupPostponeTime.PostponeListener() {

        @Override
        public void onRightClick() {
            opAttributes.put("Type", 3.4d);
            opAttributes.put("Diff", getDiffMinute());
            AnaliticsEvents.trackEvent(AnaliticsEvents.S_ALARM_OP, opAttributes);
            mBoxAlarm = BaseApplication.mQQCore.mMemoBoxAlarmManager
                    .postponeAlarm(mBoxAlarm.getAlarm().getDeviceId(), mBoxAlarm.getAlarm().getAlarmId(), 2 * 60 * 60);
            mItemClickListerner.refresh();
        }

        @Override
        public void onMiddleClick() {
            opAttributes.put("Type", 3.3d);
            opAttributes.put("Diff", getDiffMinute());
            AnaliticsEvents.trackEvent(AnaliticsEvents.S_ALARM_OP, opAttributes);
            mBoxAlarm = BaseApplication.mQQCore.mMemoBoxAlarmManager
                    .postponeAlarm(mBoxAlarm.getAlarm().getDeviceId(), mBoxAlarm.getAlarm().getAlarmId(), 90 * 60);
            mItemClickListerner.refresh();
        }

        @Override
        public void onLeftClick() {
            opAttributes.put("Type", 3.2d);
            opAttributes.put("Diff", getDiffMinute());
            AnaliticsEvents.trackEvent(AnaliticsEvents.S_ALARM_OP, opAttributes);
            mBoxAlarm = BaseApplication.mQQCore.mMemoBoxAlarmManager
                    .postponeAlarm(mBoxAlarm.getAlarm().getDeviceId(), mBoxAlarm.getAlarm().getAlarmId(), 60 * 60);
            mItemClickListerner.refresh();
        }
    };

    /**
     * The ghost is INVISIBLE rather than GONE, so it still gets measured and can size the postpone
     * popup.
     */
    private void initData() {
        mPupopPostGhost.setVisibility(View.INVISIBLE);
        mMemoBoxManager = BaseApplication.mQQCore.mMemoBoxAlarmManager;
        mPillsAdapter = new MyPillAdapter(mContext);
        mPillsListView.setAdapter(mPillsAdapter);
    }

    ItemClickListener mItemClickListerner;

    public void setTakenListerner(ItemClickListener itemClickListerner) {
        mItemClickListerner = itemClickListerner;
    }

    boolean isEditStatus;

    /**
     * Visibility is restored and animations are cleared first, because the delete flow leaves the
     * card INVISIBLE, its item layout GONE and fill-after animations attached.
     */
    public void update(BoxAlarm alarm, boolean isEditStatus) {
        root.setVisibility(View.VISIBLE);
        root.clearAnimation();
        mAlarmItemLayout.clearAnimation();
        mAlarmItemLayout.setVisibility(View.VISIBLE);
        this.isEditStatus = isEditStatus;
        mBoxAlarm = alarm;
        opAttributes.put("Entry", 1);

        mTipPlus.setEnabled(!mBoxAlarm.isEnablePostponed() ? true : false);

        if (mBoxAlarm.getDetailList() != null) {
            for (BoxRecordDetail t : mBoxAlarm.getDetailList()) {
                if (t.getDetailType() == 3) {
                    break;
                }
            }
        }


        // For a friend alarm, the result of getFriendInfo(uid) is dereferenced directly and the
        // sync view is always updated. For an own alarm, the sync view is updated only when the
        // device is found, and it is hidden for app virtual boxes.
        if (alarmType == FRIEND_ALARM) {
            device = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid).getAlarmManager().getDevice(mBoxAlarm.getAlarm().getDeviceId());
            memoBoxSyncView.updataViewForSupervise(alarm);

        } else {
            device = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(mBoxAlarm.getAlarm().getDeviceId());
            if (device != null) {
                memoBoxSyncView.setVisibility(device.isAppVirtualBox() ? View.GONE : View.VISIBLE);
                memoBoxSyncView.updataView(alarm);

            }
        }

        // showTitle runs before showEditStatus; in edit mode it hides the tip banner and the
        // border before the edit controls animate in.
        showTitle();
        showEditStatus();

        mPillsAdapter.update(mBoxAlarm.getAlarmDescList());
    }

    /**
     * The weekday is taken from the postpone base time. If the customised alarm is enabled that
     * day, a postponed alarm shows its base time. Otherwise the offset sign decides: 0 hides the
     * text, +900 shows "postponed to" and -600 shows "in advance to", both with the weekday's
     * begin time. A disabled day shows the no-alarm text.
     */
    private void updatePostponeText(TextView textView) {
        int iTimeAlarmBegCurrent = mBoxAlarm.getAlarm().getPostponeBaseTime();
        int iWeekDayIndexLoc = GMTime.from(iTimeAlarmBegCurrent).getWeekDayIndexLoc();

        boolean isOnClock = mBoxAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekDayIndexLoc);
        if (isOnClock == true) {
            if (mBoxAlarm.isPostponed()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(
                        mContext.getString(R.string.postponed_to, TimeUtils.getTime(mBoxAlarm.getAlarm().getPostponeBaseTime())));
            } else {
                int diff = mBoxAlarm.getOffsetBaseAlarmTime();
                if (diff == 0) {
                    textView.setVisibility(View.GONE);
                } else {
                    if (diff > 0) {
                        textView.setText(mContext.getString(R.string.postponed_to,
                                TimeUtils.getTime(mBoxAlarm.getAlarm().getWeekDayAlarmBeginTime())));
                    } else {
                        textView.setText(mContext.getString(R.string.inadvance_to,
                                TimeUtils.getTime(mBoxAlarm.getAlarm().getWeekDayAlarmBeginTime())));
                    }
                    textView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.xljgg_adapter_alarm_custom__noalarm);
        }
    }

    /**
     * The caller sets both buttons VISIBLE before this runs, so the slide-in animates views that
     * are already shown.
     */
    private void animShowEditOption() {
        // StartAnimattion
        Animation anim_del_left_in = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_left);
        Animation anim_edit_right_in = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_right);

        mDelItemImage.startAnimation(anim_del_left_in);
        mEditItemImage.startAnimation(anim_edit_right_in);
    }

    /**
     * Runs only when the delete button is visible. Only the delete animation's listener sets both
     * buttons GONE, so the edit button's slide-out must not outlast it.
     */
    private void animHideEditOption() {
        if (mDelItemImage.getVisibility() == View.VISIBLE) {
            Animation anim_del_left_in = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_left);
            Animation anim_edit_right_in = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_right);

            anim_del_left_in.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {}

                @Override
                public void onAnimationRepeat(Animation arg0) {}

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mDelItemImage.setVisibility(View.GONE);
                    mEditItemImage.setVisibility(View.GONE);
                }
            });
            mDelItemImage.startAnimation(anim_del_left_in);
            mEditItemImage.startAnimation(anim_edit_right_in);
        }

    }

    /**
     * Entering edit mode animates only when a button is not yet visible, so repeated update calls
     * in edit mode do not restart the slide or the continuous shake. Leaving edit mode hides the
     * buttons and stops the shake.
     */
    private void showEditStatus() {
        if (isEditStatus) {
            if (mDelItemImage.getVisibility() != View.VISIBLE || mEditItemImage.getVisibility() != View.VISIBLE) {
                mDelItemImage.setVisibility(View.VISIBLE);
                mEditItemImage.setVisibility(View.VISIBLE);

                animShowEditOption();
                shakeContentLayout(false);
            }
        } else {
            animHideEditOption();
            stopShake();
        }
    }

    /**
     * The tip appears only when this alarm is the manager's current alarm and the card is not in
     * edit mode. With no current alarm, alarmId stays 0 and matches only an alarm whose id is 0.
     */
    private void showTitle() {
        mHeaderTime.setText(TimeUtils.getTime(mBoxAlarm.getAlarm().getBaseAlarmTimeByToday()));
        updatePostponeText(mPostponeTime);
        int alarmId = 0;
        BoxAlarm currentAlarm;

        if (alarmType == FRIEND_ALARM) {
            currentAlarm = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid).getAlarmManager().getCurrAlarm();
        } else {
            currentAlarm = mMemoBoxManager.getCurrAlarm();
        }

        if (currentAlarm != null) {
            alarmId = currentAlarm.getAlarm().getAlarmId();
        }
        if (!isEditStatus) {
            if (alarmId == mBoxAlarm.getAlarm().getAlarmId()) {
                updateTimeTip(false);
            } else {
                mTitleTipLayout.setVisibility(View.GONE);
                hideBorder();
            }
        } else {
            mTitleTipLayout.setVisibility(View.GONE);
            hideBorder();
        }

        // Repeat type 2 maps to every day, 4 to every two days and 3 to custom; any other value
        // clears the header text.
        int repeatModeType = mBoxAlarm.getAlarm().getRepeatType();
        int repeatMode = 0;

        switch (repeatModeType) {
            case 2:
                repeatMode = R.string.alarm_repeat_mode_everyday;
                break;
            case 4:
                repeatMode = R.string.alarm_repeat_mode_twoday;
                break;
            case 3:
                repeatMode = R.string.alarm_repeat_mode_custom;
                break;
            default:
                break;
        }
        if (repeatMode != 0) {
            mHeaderRepeat.setText(repeatMode);
        } else {
            mHeaderRepeat.setText("");
        }
    }

    /**
     * Times are in seconds. The window starts at the postpone base time and is cut into thirds of
     * the latency range, multiplied before dividing. For base 36000 and range 1800, t1 is 36600
     * and t2 is 37200: a now of 36300 gives green, 36900 gives yellow, and 37500 gives red if it
     * is at most the latency time.
     */
    private void updateTimeTip(boolean forceShowOptionLayout) {
        hideBorder();

        long alarmTimeS = mBoxAlarm.getAlarm().getPostponeBaseTime();
        long alarmTime1 = mBoxAlarm.getAlarm().getPostponeBaseTime() + 1 * mBoxAlarm.getAlarm().getLatencyRangeTime() / 3;
        long alarmTime2 = mBoxAlarm.getAlarm().getPostponeBaseTime() + 2 * mBoxAlarm.getAlarm().getLatencyRangeTime() / 3;
        long alarmTimeE = mBoxAlarm.getAlarm().getLatencyTime();

        long nowTime = System.currentTimeMillis() / 1000;

        // A forced call from a tap does nothing when the alarm is more than 43200 seconds (12
        // hours) away, which leaves the current tip unchanged.
        if (forceShowOptionLayout && nowTime + 12 * 3600 < alarmTimeS) {
            return;
        }

        if (alarmTimeS < nowTime && nowTime <= alarmTime1) {
            // 服药时段的前三分之一
            showTimeTip(TYPE_GREEN, mContext.getString(R.string.now), forceShowOptionLayout);

        } else if (alarmTime1 < nowTime && nowTime <= alarmTime2) {
            // 服药时段的中间三分之一
            showTimeTip(TYPE_YELLOW, mContext.getString(R.string.late), forceShowOptionLayout);

        } else if (alarmTime2 < nowTime && nowTime <= alarmTimeE) {
            // 服药时段的最后三分之一
            showTimeTip(TYPE_RED, mContext.getString(R.string.tip_miss), forceShowOptionLayout);

        } else {
            // Outside the window, a future alarm on a different day of the year is labelled
            // tomorrow. A past alarm, or one later today, is labelled next.
            Calendar nowDate = Calendar.getInstance();
            nowDate.setTimeInMillis(1000 * nowTime);

            Calendar alarmDate = Calendar.getInstance();
            alarmDate.setTimeInMillis(1000 * alarmTimeS);

            if (alarmDate.after(nowDate) && (alarmDate.get(Calendar.DAY_OF_YEAR) != nowDate.get(Calendar.DAY_OF_YEAR))) {
                // 表示明天的提醒
                showTimeTip(TYPE_GREEN, mContext.getString(R.string.tomorrow), forceShowOptionLayout);
            } else {
                // 表示下一次提醒
                showTimeTip(TYPE_GREEN, mContext.getString(R.string.next), forceShowOptionLayout);
            }
        }
    }

    /**
     * Plays the alert sound on every call. The option row for skip, taken and postpone appears
     * only for an own alarm on an app virtual box that is forced or currently running. The banner
     * then takes 2/5 of the screen height, for example 1920 * 2 / 5 = 768 px; otherwise it wraps
     * its content.
     */
    private void showTimeTip(final int type, String textStr, boolean forceShowOptionLayout) {

        // 展示服药音提示
        SoundUtils.play(R.raw.xlj_audio__next_alert);

        if (mBoxAlarm.getAlarm().isTimeAlarmCustomizeEnabled()) {
            mTitleTipLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleTipLayout.setVisibility(View.GONE);
        }
        updatePostponeText(mPostponeTime);

        mTipTextView.setText(textStr);

        MemoBoxDeviceEntity device = BaseApplication.mQQCore.mMemoBoxDeviceManager
                .getDevice(mBoxAlarm.getAlarm().getDeviceId());
        if (alarmType == FRIEND_ALARM) {
            mTitleTipLayout.getLayoutParams().height = ScaleHeightLinearLayout.LayoutParams.WRAP_CONTENT;
            mTipOptionLayout.setVisibility(View.GONE);
        } else if (device != null && device.isAppVirtualBox() && (forceShowOptionLayout
                || mBoxAlarm.isRunningAlarm((int) (System.currentTimeMillis() / 1000)))) {
            mTitleTipLayout.getLayoutParams().height = ScreenUtils.screenDisplayMetrics(mContext).heightPixels * 2 / 5;
            mTipOptionLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleTipLayout.getLayoutParams().height = ScaleHeightLinearLayout.LayoutParams.WRAP_CONTENT;
            mTipOptionLayout.setVisibility(View.GONE);
        }
        mTitleTipLayout.requestLayout();

        // 设置背景颜色
        if (type == TYPE_GREEN) {
            // The background follows the type, with separate drawables for the memo app and SDK
            // builds.
            mTitleTipLayout.setBackgroundResource(SDKSetting.IS_MEMO_APP ? R.drawable.alarm_next : R.drawable.sdk_alarm_next);
        } else if (type == TYPE_RED) {
            mTitleTipLayout.setBackgroundResource(SDKSetting.IS_MEMO_APP ? R.drawable.alarm_miss : R.drawable.sdk_alarm_miss);
        } else if (type == TYPE_YELLOW) {
            mTitleTipLayout.setBackgroundResource(SDKSetting.IS_MEMO_APP ? R.drawable.alarm_late : R.drawable.sdk_alarm_late);
        }

        // 设置动画组
        if (!isAnimationRunning) {
            // The pulse uses three animators. aa holds the scale at 1 for 200 ms and sets the
            // pivot, b grows to 1.03 in 50 ms, and c settles through 0.98 back to 1.0 in 160 ms.
            // Chained after() calls make c wait for both aa and b, so c starts about 200 ms in.
            isAnimationRunning = true;
            PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 1f);
            PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 1f);
            PropertyValuesHolder pvh3 = PropertyValuesHolder.ofFloat("pivotX", 0.2f);
            PropertyValuesHolder pvh4 = PropertyValuesHolder.ofFloat("pivotY", 0.2f);

            final ObjectAnimator aa = ObjectAnimator.ofPropertyValuesHolder(mTitleTipLayout, pvh1, pvh2, pvh3, pvh4);
            aa.setDuration(200);

            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.03f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.03f);

            final ObjectAnimator b = ObjectAnimator.ofPropertyValuesHolder(mTitleTipLayout, pvhX, pvhY);
            b.setDuration(50);

            PropertyValuesHolder pvhX0 = PropertyValuesHolder.ofFloat("scaleX", 1.03f, 0.98f, 1.0f);
            PropertyValuesHolder pvhY0 = PropertyValuesHolder.ofFloat("scaleY", 1.03f, 0.98f, 1.0f);

            final ObjectAnimator c = ObjectAnimator.ofPropertyValuesHolder(mTitleTipLayout, pvhX0, pvhY0);
            c.setInterpolator(new LinearInterpolator());
            c.setDuration(160);

            AnimatorSet set = new AnimatorSet();
            set.play(c).after(b).after(aa);

            // Start the animation
            set.start();

            // The listener is attached after set.start(), which is still in time because c ends
            // only after its predecessors and its own 160 ms.
            c.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {}

                @Override
                public void onAnimationRepeat(Animator arg0) {}

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // The border is drawn only if the tip is still visible; otherwise the guard is
                    // released at once so a later showTimeTip can pulse again.
                    if (mTitleTipLayout.getVisibility() == View.VISIBLE) {
                        int tipHeight = mTitleTipLayout.getMeasuredHeight();

                        int contentheight = mContentLayout.getMeasuredHeight();

                        mBorderLayout.setVisibility(View.VISIBLE);

                        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.basic_marginBottom);
                        // The border spans tip, content and bottom margin, for example
                        // 120 + 300 + 16 = 436 px.
                        mBorderView.getLayoutParams().height = tipHeight + contentheight + paddingBottom;
                        mBorderView.requestLayout();
                        if (type == TYPE_GREEN) {
                            mBorderView.setBackgroundResource(
                                    SDKSetting.IS_MEMO_APP ? R.drawable.alarm_next_notify_bg : R.drawable.sdk_alarm_next_notify_bg);
                            // Miss is 1 only for the yellow tip; green and red both record 0.
                            opAttributes.put("Miss", 0);
                        } else if (type == TYPE_RED) {
                            mBorderView.setBackgroundResource(
                                    SDKSetting.IS_MEMO_APP ? R.drawable.alarm_miss_notify_bg : R.drawable.sdk_alarm_miss_notify_bg);
                            opAttributes.put("Miss", 0);
                        } else if (type == TYPE_YELLOW) {
                            mBorderView.setBackgroundResource(
                                    SDKSetting.IS_MEMO_APP ? R.drawable.alarm_late_notify_bg : R.drawable.sdk_alarm_late_notify_bg);
                            opAttributes.put("Miss", 1);
                        }

                        // The three alpha steps are staged at offsets 0, 300 and 700 ms as fade
                        // in, hold and fade out. The set's end callback hides the border and
                        // releases the pulse guard.
                        AnimationSet animationSet = new AnimationSet(true);
                        AlphaAnimation al01 = new AlphaAnimation(0, 1);
                        AlphaAnimation al11 = new AlphaAnimation(1, 1);
                        AlphaAnimation al10 = new AlphaAnimation(1, 0);
                        al01.setDuration(300);
                        al11.setDuration(400);
                        al10.setDuration(300);

                        al01.setStartOffset(0);
                        al11.setStartOffset(300);
                        al10.setStartOffset(700);

                        animationSet.addAnimation(al01);
                        animationSet.addAnimation(al11);
                        animationSet.addAnimation(al10);
                        animationSet.setDuration(1000);

                        animationSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // 去除边框
                                hideBorder();
                                // The animation guard is cleared here after the border flash, or
                                // when the pulse ends if the tip was no longer visible.
                                isAnimationRunning = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        mBorderView.startAnimation(animationSet);
                    } else {
                        isAnimationRunning = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator arg0) {}
            });
        }
    }

    private void hideBorder() {
        mBorderLayout.setVisibility(View.GONE);
    }



    /**
     * The view collapses by shrinking its height by the interpolated fraction: with an initial 240
     * px at fraction 0.5, the height is 240 - 120 = 120 px. The alarm is deleted only after the
     * collapse ends. The height is reset to WRAP_CONTENT then, so a later update can show the card
     * at full size again.
     */
    private void deleteCell(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                mAlarmItemLayout.setVisibility(View.GONE);
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
                if (alarmType == FRIEND_ALARM) {
                    BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid).getAlarmManager().doDeleteBoxAlarm(mBoxAlarm);
                } else {
                    mMemoBoxManager.deleteBoxAlarm(mBoxAlarm);
                }
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_DELETE_ALARM);
            }
        });
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(anim);
    }

    /**
     * The first five branches compare against the ids of the views found in initView; the last
     * compares against the main panel's resource id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The item slides out over 160 ms with fillAfter, so it stays off-screen. When the slide
        // ends, the whole card is made invisible and handed to deleteCell, which collapses it and
        // then deletes the alarm.
        if (id == mDelItemImage.getId()) {
            /**
             * 删除该条目项
             */
            // 加载动画资源文件
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_left);
            // 设置该动画的动画时间，单位毫秒
            anim.setDuration(160);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setFillAfter(true);

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mAlarmItemLayout.setVisibility(View.INVISIBLE);
                    root.setVisibility(View.INVISIBLE);
                    deleteCell(root);
                }
            });
            // 启动layout的变化
            mAlarmItemLayout.startAnimation(anim);

        } else if (id == mEditItemImage.getId()) {
            if (alarmType == FRIEND_ALARM) {
                Intent i = new Intent(getContext(), SuperviseAlarmAddActivity.class);
                i.putExtra("alarm_id", mBoxAlarm.getAlarm().getAlarmId());
                i.putExtra("uid", uid);
                getContext().startActivity(i);
            } else {
                Intent i = new Intent(getContext(), AlarmAddActivity.class);
                i.putExtra("alarm_id", mBoxAlarm.getAlarm().getAlarmId());
                getContext().startActivity(i);
            }
        } else if (id == mTipSkip.getId()) {
            // Skip logs Type 1, taken below logs Type 2, and a plain tap on plus postpones by 1800
            // seconds (30 minutes) with Type 3.1. Each one replaces mBoxAlarm with the manager's
            // result before notifying the listener.
            opAttributes.put("Type", 1);
            opAttributes.put("Diff", getDiffMinute());
            AnaliticsEvents.trackEvent(AnaliticsEvents.S_ALARM_OP, opAttributes);
            mBoxAlarm = BaseApplication.mQQCore.mMemoBoxAlarmManager
                    .skipAlarm(mBoxAlarm.getAlarm().getDeviceId(), mBoxAlarm.getAlarm().getAlarmId());
            mItemClickListerner.skip(v);
        } else if (id == mTipPlus.getId()) {
            opAttributes.put("Type", 3.1d);
            opAttributes.put("Diff", getDiffMinute());
            AnaliticsEvents.trackEvent(AnaliticsEvents.S_ALARM_OP, opAttributes);
            mBoxAlarm = BaseApplication.mQQCore.mMemoBoxAlarmManager
                    .postponeAlarm(mBoxAlarm.getAlarm().getDeviceId(), mBoxAlarm.getAlarm().getAlarmId(), 30 * 60);
            mItemClickListerner.refresh();
        } else if (id == mTipTaken.getId()) {
            opAttributes.put("Type", 2);
            opAttributes.put("Diff", getDiffMinute());
            AnaliticsEvents.trackEvent(AnaliticsEvents.S_ALARM_OP, opAttributes);
            mBoxAlarm = BaseApplication.mQQCore.mMemoBoxAlarmManager
                    .takenAlarm(mBoxAlarm.getAlarm().getDeviceId(), mBoxAlarm.getAlarm().getAlarmId());
            mItemClickListerner.taken(v);
        } else if (id == R.id.alarm_pills_main_panel) {/* 编辑条目项时的目标项 */
            if (!SDKSetting.IS_MEMO_APP) {
                Intent i = new Intent(getContext(), AlarmAddActivity.class);
                i.putExtra("alarm_id", mBoxAlarm.getAlarm().getAlarmId());
                getContext().startActivity(i);

            } else {
                if (isEditStatus) {
                    if (alarmType == FRIEND_ALARM) {
                        Intent i = new Intent(getContext(), SuperviseAlarmAddActivity.class);
                        i.putExtra("alarm_id", mBoxAlarm.getAlarm().getAlarmId());
                        i.putExtra("uid", uid);
                        getContext().startActivity(i);
                    } else {
                        Intent i = new Intent(getContext(), AlarmAddActivity.class);
                        i.putExtra("alarm_id", mBoxAlarm.getAlarm().getAlarmId());
                        getContext().startActivity(i);
                    }
                } else {
                    shakeContentLayout(true);
                    if (alarmType != FRIEND_ALARM) {
                        if (device != null && device.isAppVirtualBox()) {
                            updateTimeTip(true);
                        }
                    }
                }
            }
        }
    }

    boolean isShaking;

    /**
     * Continuous mode (isOnce false) rocks the content ±0.6 degrees until stopShake clears
     * isShaking. One-shot mode does a single ±1 degree swing. Each leg lasts 65 ms, and r1 keeps
     * its random 0 to 99 ms start offset, so every loop cycle begins with that delay.
     */
    private void shakeContentLayout(final boolean isOnce) {
        float degree = isOnce ? 1f : 0.6f;
        if (!isOnce) {
            isShaking = true;
        }
        long duration = 65;

        final RotateAnimation r1 = new RotateAnimation(-degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        r1.setDuration(duration);
        final RotateAnimation r2 = new RotateAnimation(degree, -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        r2.setDuration(duration);
        r1.setInterpolator(new LinearInterpolator());
        r2.setInterpolator(new LinearInterpolator());

        r1.setStartOffset(new Random().nextInt(100));

        r1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mContentLayout.startAnimation(r2);
            }
        });

        r2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The loop ends after a one-shot pass or once isShaking has been cleared;
                // otherwise r2 hands back to r1.
                if (isOnce || !isShaking) {
                    stopShake();
                } else {
                    mContentLayout.startAnimation(r1);
                }
            }
        });

        mContentLayout.startAnimation(r1);
    }

    /**
     * Clearing the flag stops the r1/r2 loop from restarting, and clearAnimation removes the
     * rotation in progress from the content layout.
     */
    private void stopShake() {
        isShaking = false;
        mContentLayout.clearAnimation();
    }

    /**
     * The gap is in whole minutes between now and the next alarm time given in seconds. For a next
     * time of 1,680,000,600 s, that is 28,000,010 min; with now at 28,000,000 min the result is
     * 10. Order does not matter because of the absolute value.
     */
    private int getDiffMinute() {
        int nowMin = (int) (System.currentTimeMillis() / (60 * 1000));
        return Math.abs(nowMin - mBoxAlarm.getAlarm().getAlarmTimeNext() / 60);
    }

    /**
     * taken and skip receive the clicked button. refresh follows each postpone, because the
     * manager returns a changed alarm.
     */
    public interface ItemClickListener {

        void taken(View parent);

        void skip(View parent);

        void refresh();

        void deleteItem();
    }
}
