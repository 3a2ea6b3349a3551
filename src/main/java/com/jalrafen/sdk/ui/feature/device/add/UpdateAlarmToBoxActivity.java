/*
 * Copies the phone's app-mode alarms onto the device named by the "bleAddress" extra. While it
 * waits for the button, the screen runs a frame animation and an alpha blink. Pressing the button
 * runs checkAlarmList, which walks the alarm list kept under a fixed key. Each alarm is rejected
 * or sent with updateBoxAlarm, and the result counts go to UpdateAlarmToBoxEndActivity before this
 * screen closes.
 */
package com.jalrafen.sdk.ui.feature.device.add;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.memobox.MemoBoxAlarmManager;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择更新闹钟列表动画展示
 * 判断闹钟能否更新成功并展示
 */
public class UpdateAlarmToBoxActivity extends BaseActivity {

    private TextView btn_updatebox;
    private ImageView img_updatebox_ble;
    private ImageView anim_updatebox;
    private AnimationDrawable updateBoxAnimation;
    private AnimatorSet floatAnimatorSet;
    private MemoBoxAlarmManager memoBoxAlarmManager;

    /**
     * Totals built by checkAlarmList and passed to the end screen as intent extras.
     */
    private int successUpdateCount = 0;
    private int failedUpdateCount = 0;
    private String deviceId;
    private MemoBoxDeviceEntity deviceEntity;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_updat_alarmtobox);
    }

    @Override
    protected void setToolbarView() {
    }

    @Override
    protected void initView() {
        mtitleCenter.setText(getString(R.string.update_alarm_to_box));
        setLeftTitle(getString(R.string.cancel));
        img_updatebox_ble = (ImageView) findViewById(R.id.img_updatebox_ble);
        anim_updatebox = (ImageView) findViewById(R.id.anim_updatebox);
        btn_updatebox = (TextView) findViewById(R.id.btn_updatebox);
        updateBoxAnimation = (AnimationDrawable) anim_updatebox.getDrawable();
        updateBoxAnimation.start();
        floatAnim(img_updatebox_ble, 500);

        btn_updatebox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAlarmList();
            }
        });
    }

    /**
     * Blinks the view's alpha between 0.8 and 0.6 after the given delay; the set is kept so
     * onDestroy can cancel the endless animation.
     */
    private void floatAnim(View view, int mStartDelay) {
        List<Animator> animatorList = new ArrayList<>();
        ObjectAnimator dimAnim = ObjectAnimator.ofFloat(view, "alpha", 0.8f, 0.6f);
        dimAnim.setDuration(200);
        dimAnim.setRepeatCount(ObjectAnimator.INFINITE);
        dimAnim.setRepeatMode(ObjectAnimator.REVERSE);
        animatorList.add(dimAnim);
        ObjectAnimator brightenAnim = ObjectAnimator.ofFloat(view, "alpha", 0.6f, 0.8f);
        brightenAnim.setDuration(100);
        brightenAnim.setRepeatCount(ObjectAnimator.INFINITE);
        brightenAnim.setRepeatMode(ObjectAnimator.REVERSE);
        animatorList.add(brightenAnim);
        AnimatorSet blinkAnimatorSet = new AnimatorSet();
        blinkAnimatorSet.playSequentially(animatorList);
        blinkAnimatorSet.setStartDelay(mStartDelay);
        blinkAnimatorSet.start();
        floatAnimatorSet = blinkAnimatorSet;
    }

    @Override
    protected void initData() {
        memoBoxAlarmManager = BaseApplication.mQQCore.mMemoBoxAlarmManager;
        deviceId = getIntent().getStringExtra("bleAddress");
        deviceEntity = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId);
    }

    private void checkAlarmList() {
        // Both window bounds start at 0, so the strict check below cannot reject the first
        // accepted alarm.
        int earlierPointTime = 0;
        int latePointTime = 0;
        ArrayList<BoxAlarm> boxAlarmList = new ArrayList<>();
        boxAlarmList.addAll(memoBoxAlarmManager.getBoxAlarmList("00:00:00:00:00:01"));
        for (int i = 0; i < boxAlarmList.size(); i++) {
            BoxAlarmEntity entity = boxAlarmList.get(i).getAlarm();
            int pointTime = TimeUtils.getTimeFromZeroClock(entity.getTimeAlarmInit());
            // Alarms not in app mode are skipped and counted in neither total.
            if (entity.isAlarmModeApp()) {
                // Alternate-day alarms fail for both seven-series entity types whatever their
                // time.
                if (boxAlarmList.get(i).getAlarm().isRepeatEveryTwoday() && (deviceEntity instanceof MemoBoxSevenSetDeviceEntity || deviceEntity instanceof MemoBoxSevenDeviceEntity)) { // 7 系列设备不支持隔日重复
                    failedUpdateCount++;
                } else if (earlierPointTime < pointTime && pointTime < latePointTime) {
                    failedUpdateCount++;
                } else {
                    successUpdateCount++;
                    // An accepted alarm replaces the window with its own time plus or minus its
                    // latency range.
                    earlierPointTime = pointTime - entity.getLatencyRangeTime();
                    latePointTime = pointTime + entity.getLatencyRangeTime();
                    // A clone is sent, not the list entry itself; the device is looked up again on
                    // every accepted alarm.
                    memoBoxAlarmManager.updateBoxAlarm(BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId), boxAlarmList.get(i).clone());
                    BaseApplication.mQQCore.mMemoBoxDeviceManager.setSelectedBox(BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId));
                }
            }
        }

        updateBoxAnimation.stop();


        Intent intent = new Intent(this, UpdateAlarmToBoxEndActivity.class);
        intent.putExtra("success_update_count", successUpdateCount);   //更新成功的闹钟数量
        intent.putExtra("failed_update_count", failedUpdateCount);      //更新失败的闹钟数量
        startActivity(intent);
        // Finishing keeps Back on the end screen from returning here.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Null-checked because the set exists only after initView has run floatAnim.
        if (floatAnimatorSet != null) {
            floatAnimatorSet.cancel();
            floatAnimatorSet = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onLeftButtonClicked() {
        super.onLeftButtonClicked();
        finish();
    }

    @Override
    public void onDebounceClick(View v) {

    }
}
