/*
 * Waiting screen shown while a box's owner has yet to accept supervision. The entity comes from
 * the "supervisememobox" extra or is looked up by the "serial_num" extra. initData either re-sends
 * a forced request or shows the waiting state with a one-second countdown run by a Timer. Server
 * replies arrive through the registered UICallbackObserver, and SuperviseNotifyEvent posts from
 * the event bus trigger a fresh query. A two-page ViewPager shows animated instructions.
 */
package com.jalrafen.sdk.ui.feature.supervise.add;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.FAQUtil;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.SuperviseNotifyEvent;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.UICallbackListener;
import com.jalrafen.sdk.ui.base.UICallbackObserver;
import com.jalrafen.sdk.ui.common.DialogActivity;
import com.jalrafen.sdk.ui.feature.supervise.SetSuperviseDataActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class WatiAcceptGPRSActivity extends BaseActivity implements UICallbackListener {
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private ImageView box;
    private ImageView img_add_gprsbox;
    private TextView txt_accept_time;
    private LinearLayout ll_waiting_accept;
    private LinearLayout ll_waiting_timeout;
    private TextView btn_restart_accept;
    private DialogProgress dialog;
    private UICallbackObserver uiCallbackObserver;
    /**
     * Request code for the force-pair confirmation dialog, matched in onActivityResult.
     */
    private final int MSS_BINDED_BY_OTHER = 1002;
    private int position;
    private ImageView mArrow;
    private AnimationSet mAnimationSet;
    /**
     * The box ID. It is set from the intent or from the entity in initData, and onSuccess copies
     * it onto every reply entity.
     */
    private String serialNum;
    private SuperviseMemoBoxEntity entity;
    /**
     * Seconds left before the wait times out. The tick code formats it as minutes and seconds, so
     * 302 shows as 5 and 2. It is decremented once per tick on the UI thread.
     */
    private int waitingTime;
    private Timer timer = null;
    private TimerTask task;
    /**
     * The countdown value when waiting last started. The prompt dialog at 300 seconds only appears
     * when the countdown began above 300.
     */
    private int startActivityTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.defaultBus().register(this);
        uiCallbackObserver = new UICallbackObserver(this, this);
        BaseApplication.app.registerObserver(uiCallbackObserver.getSUIObserver());
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.layout_wait_accept);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.add_sim_box));
        setLeftTitle(R.string.tab_more);
        setTitleText(RIGHT, R.string.help_info, R.drawable.icon_question_red);
    }

    @Override
    protected boolean getIntentBundle() {
        // A non-empty serial_num takes precedence: the parcelable entity is replaced by the
        // manager's stored entity. If no stored entity exists for that ID, the activity finishes.
        entity = getIntent().getParcelableExtra("supervisememobox");
        serialNum = getIntent().getStringExtra("serial_num");
        if (!TextUtils.isEmpty(serialNum)) {
            entity = BaseApplication.mQQCore.mMemoBoxSuperviseManager.findSuperviseWithID(serialNum);
            if (entity == null) {
                finish();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        box = (ImageView) findViewById(R.id.box);
        img_add_gprsbox = (ImageView) findViewById(R.id.img_add_gprsbox);
        txt_accept_time = (TextView) findViewById(R.id.txt_accept_time);
        ll_waiting_accept = (LinearLayout) findViewById(R.id.ll_waiting_accept);
        ll_waiting_timeout = (LinearLayout) findViewById(R.id.ll_waiting_timeout);
        btn_restart_accept = (TextView) findViewById(R.id.btn_restart_accept);
        mArrow = (ImageView) findViewById(R.id.arrow);
        btn_restart_accept.setOnClickListener(this);
        dialog = new DialogProgress(this);
        // Padding is in pixels. For example, an arrow drawable 40 px wide gives 36 px of side
        // padding on the box, and a box 200 px tall gives the arrow 50 px of top padding.
        int offsetDp = (int) (mArrow.getDrawable().getIntrinsicWidth() * 0.9);
        box.setPadding(offsetDp, 0, offsetDp, 0);
        int topPadding = (int) (box.getLayoutParams().height * 0.25);
        mArrow.setPadding(0, topPadding, 0, 0);
        AnimationDrawable addGprsBox = (AnimationDrawable) img_add_gprsbox.getBackground();
        addGprsBox.start();
        // With only two pages, a limit of 2 keeps both page views alive, so their animations are
        // not rebuilt when the user swipes.
        viewPager.setOffscreenPageLimit(2);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void initData() {
        // 3: the box is bound by another user, so pair by force
        if (entity.getSupervisedStatus() == AppConstants.Supervise.MSS_BINDED_BY_OTHER) {
            entity.setForce(true);
            BaseApplication.mQQCore.mBusinessManager.sendSuperviseMemoBox(entity.getID(), true);
        } else {
            setViewForState(entity.getState());
        }
        // Stored after the forced request is sent, so each reply entity can have this ID put back
        // on it in onSuccess.
        serialNum = entity.getID();
    }

    /**
     * Any state other than the timeout value restarts waiting. It reloads waitingTime from the
     * current entity's remaining accept time. startTimer leaves a running timer alone, so a reply
     * while counting only changes the remaining time and does not add a second timer.
     */
    private void setViewForState(int state) {
        // 2: waiting for authorization timed out
        if (state == AppConstants.Supervise.WAITING_ACCEPT_TIMEOUT) {
            ll_waiting_timeout.setVisibility(View.VISIBLE);
            ll_waiting_accept.setVisibility(View.GONE);
            stopTimer();
        } else {
            ll_waiting_accept.setVisibility(View.VISIBLE);
            ll_waiting_timeout.setVisibility(View.GONE);
            waitingTime = entity.getAcceptTimeLeft();
            startActivityTime = waitingTime;
            startTimer();
        }
    }


    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_restart_accept) {
            dialog.show();
            // The request is re-sent with the entity's current force flag, so a pairing that was
            // forced stays forced on retry.
            BaseApplication.mQQCore.mBusinessManager.sendSuperviseMemoBox(entity.getID(), entity.isForce);
        }
    }

    @Override
    protected void onRightBtnClicked() {
        InnerProxy.ISettingProxy proxy = BaseApplication.app.getInnerProxy().getSettingProxy();
        // The help page is opened only when the host app provides a settings proxy.
        if (proxy != null) {
            proxy.startHelpCenterDetail(this, FAQUtil.getWaitSuperviseFAQ(), "");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped so that ticks no longer post UI updates for a destroyed activity;
        // the observer and bus registrations from onCreate are undone here as well.
        stopTimer();
        BaseApplication.app.unRegisterObserver(uiCallbackObserver.getSUIObserver());
        EventBus.defaultBus().unregister(this);
    }

    /**
     * Builds the two instruction pages on demand. instantiateItem returns the page view itself,
     * which is why isViewFromObject compares by identity.
     */
    class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position == 0) {
                view = getViewStep1();
            } else {
                view = getViewStep2();
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private View getViewStep1() {
            View view = LayoutInflater.from(WatiAcceptGPRSActivity.this).inflate(R.layout.layout_waitaccept_1, null);
            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            ImageView img_box = (ImageView) view.findViewById(R.id.img_box);
            animArrow(arrow);
            AnimationDrawable box = (AnimationDrawable) img_box.getBackground();
            box.start();
            return view;
        }

        private View getViewStep2() {
            View view = LayoutInflater.from(WatiAcceptGPRSActivity.this).inflate(R.layout.layout_waitaccept_2, null);
            ImageView sound = (ImageView) view.findViewById(R.id.sound);
            animSound(sound);
            return view;
        }
    }

    /**
     * Ticks start immediately and then repeat every 1000 ms; the null check makes repeated calls
     * harmless while a timer exists.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            task = new MyTimerTask();
            timer.schedule(task, 0, 1000);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so both references are cleared and
     * startTimer builds new ones next time.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            task.cancel();
            task = null;
        }
    }

    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // The Timer thread only posts work; all reads and writes of waitingTime and all view
            // updates happen on the UI thread.
            runOnUiThread(new Runnable() {

                public void run() {
                    String time = String.format(getString(R.string.supervise_authorize_waiting_count_down), (waitingTime) / 60, (waitingTime) % 60);
                    txt_accept_time.setText(String.format(getString(R.string.wati_request_time), time));
                    // The value is shown before it is decremented. Starting at 302, the second
                    // tick shows 5:01 and brings it to 300, which triggers the prompt. The tick
                    // that shows 0:01 reaches 0 and switches to the timeout view.
                    waitingTime--;

                    if (startActivityTime > 300 && waitingTime == 300) {
                        showPromptDialog();
                    }

                    if (waitingTime <= 0) {
                        setViewForState(AppConstants.Supervise.WAITING_ACCEPT_TIMEOUT);
                    }

                }
            });

        }

    }

    private void showPromptDialog() {
        // This local dialog shadows the progress-dialog field, so dismiss in the click listener
        // closes this prompt. The commit button is hidden and cancel is relabelled OK, leaving a
        // single button.
        BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(getString(R.string.dialog_exit_edit__title));
        dialog.setContent(getString(R.string.add_supervise_prompt));
        dialog.cancel.setText(getString(R.string.OK));
        dialog.cancel.setTag(dialog);
        dialog.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.commit.setVisibility(View.GONE);
        dialog.show();
    }

    @Subscribe
    public void onSuperviseNotify(SuperviseNotifyEvent event) {
        try {
            final MemoBox.SuperviseUserMsg msg = event.getSuperviseUserMsg();
            // When memcmp returns true for the message's box ID bytes and this entity's box ID,
            // the status is queried again. Notices for other boxes are ignored, and any exception
            // is printed and dropped.
            if (StringUtils.memcmp(msg.getMemoBoxId().toByteArray(), entity.getBoxID())) {
                BaseApplication.mQQCore.mBusinessManager.sendSuperviseMemoBox(entity.getID(), entity.isForce);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onSuccess(int reqCode, Object obj, String className) {
        dialog.dismiss();
        switch (reqCode) {
            case JalrafenMessageCommon.Command.TN_CMD_SUPERVISE_MEMOBOX: {
                // The reply replaces the current entity but keeps the old force flag and the
                // stored serial number.
                SuperviseMemoBoxEntity replyEntity = (SuperviseMemoBoxEntity) obj;
                replyEntity.setForce(this.entity.isForce());
                entity = replyEntity;
                entity.setID(serialNum);
                entity.setType(AppConstants.Supervise.TYPE_GPRS_WAITING);
                switch (entity.getSupervisedStatus()) {
                    case AppConstants.Supervise.MSS_SUPERVISED_ALREADYLY:
                    {
                        // Once accepted, the entity is stored, saved and handed over by uid to the
                        // data-setup screen, and this screen closes.
                        entity.setType(AppConstants.Supervise.TYPE_GPRS_ACCEPT);
                        BaseApplication.mQQCore.mMemoBoxSuperviseManager.addSuperviseEntity(entity);
                        entity.saveToDB();
                        startActivity(new Intent(this, SetSuperviseDataActivity.class).putExtra("uid", entity.uid));
                        finish();
                    }
                    break;
                    case AppConstants.Supervise.MSS_WAIT_TO_ACCEPT:
                    {
                        BaseApplication.mQQCore.mMemoBoxSuperviseManager.addSuperviseEntity(entity);
                        // Restarts the waiting view using the fresh entity's remaining accept
                        // time.
                        setViewForState(AppConstants.Supervise.WAITING_ACCEPTING);
                        entity.saveToDB();
                    }
                    break;
                    case AppConstants.Supervise.MSS_BINDED_BY_OTHER: {
                        Intent i = new Intent(this, DialogActivity.class);
                        i.putExtra("dialog_title", getString(R.string.dialog_exit_edit__title));
                        i.putExtra("dialog_content", getString(R.string.gprs_dialog_content));
                        i.putExtra("dialog_cancel_flag", "cancelable");
                        i.putExtra("dialog_commit", getString(R.string.force_pair_commit));
                        i.putExtra("dialog_cancle", getString(R.string.cancel));
                        // The user's choice returns to onActivityResult under request code 1002;
                        // the entity is saved whether or not the user confirms.
                        startActivityForResult(i, MSS_BINDED_BY_OTHER);
                        entity.saveToDB();
                    }
                    break;
                }
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean onFailure(int reqCode, int errCode, Object obj, String className) {
        // A failed request only hides the progress dialog; the countdown and the current view stay
        // as they were.
        dialog.dismiss();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MSS_BINDED_BY_OTHER:
                if (resultCode == RESULT_OK) {
                    // On confirm, the request is re-sent with force and the entity keeps the force
                    // flag for later retries.
                    if (data.getStringExtra("dialog_button").equals("dialog_commit")) {
                        entity.setForce(true);
                        BaseApplication.mQQCore.mBusinessManager.sendSuperviseMemoBox(entity.getID(), true);
                    }
                }
        }
    }


    /**
     * The arrow fades from full to 0.2 alpha while moving 1.5 of its width right and half its
     * height up, every second. mAnimationSet is shared with animSound and holds whichever set was
     * built last. The end listener hides the activity's mArrow, not the page's arrow passed in.
     */
    private void animArrow(ImageView arrow) {
        arrow.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.INFINITE);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.5f);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.INFINITE);
        mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(alphaAnimation);
        mAnimationSet.addAnimation(translateAnimation);
        mAnimationSet.setRepeatCount(Animation.INFINITE);
        mAnimationSet.setRepeatMode(Animation.INFINITE);
        arrow.startAnimation(mAnimationSet);
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mArrow.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Plays a fade-in and a fade-out of 2 s together with a 4 s drift in one set. The listener
     * makes the sound image visible when the set starts and hides it when the set ends.
     */
    private void animSound(final ImageView sound) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.INFINITE);
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(2000);
        fadeOutAnimation.setRepeatCount(Animation.INFINITE);
        fadeOutAnimation.setRepeatMode(Animation.INFINITE);

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.5f);
        translateAnimation.setDuration(4000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.INFINITE);
        mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(alphaAnimation);
        mAnimationSet.addAnimation(fadeOutAnimation);
        mAnimationSet.addAnimation(translateAnimation);
        mAnimationSet.setRepeatCount(Animation.INFINITE);
        mAnimationSet.setRepeatMode(Animation.INFINITE);
        sound.startAnimation(mAnimationSet);
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                sound.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sound.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void stopAnimation() {
        mArrow.setVisibility(View.GONE);
        mArrow.clearAnimation();
    }
}
