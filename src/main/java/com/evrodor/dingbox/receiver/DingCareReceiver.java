/*
 * Reminder broadcast handler: for a logged-in user with reminders on, it takes the first upcoming
 * dose's clock time and first medicine name, and alerts only when now is within ten minutes of the
 * stored reminder time. A box run flag of 0 gives a notification with ten seconds of ringtone and
 * vibration; any other value opens DialogActivity. The second upcoming entry, if there is one,
 * schedules the next broadcast whether or not this one fell inside the window.
 */
package com.evrodor.dingbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.sharepref.SharePrefWrapper;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.data.bean.TimeDrug;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.ui.dialog.DialogActivity;
import com.evrodor.dingbox.utils.DingCareUtils;

import java.util.List;

public class DingCareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Initialises preferences when no wrapper instance exists yet, so the LocalConfig reads
        // below have a store to read from.
        if (SharePrefWrapper.getInstance() == null) {
            SharedPref.init(context.getApplicationContext());
        }
        String userID = LocalConfig.getStringPref("localconfig_user_id");
        if (TextUtils.isEmpty(userID) || !LocalConfig.getBooleanPref("remind_switch", true)) return;  // 未登录或未设置开启提醒
        String remindTime = "";
        String remindMedecine = "";
        long nextMillis = -1;
        DingApplication.init(context);
        if (BoxDBController.getInstance(context).getBoxInfo() != null) {
            List<TimeDrug> timeDrugList = DingCareUtils.getUpcomingDrugs(context);
            if (timeDrugList != null && !timeDrugList.isEmpty()) {
                // 取出第一个time和plan的第一个药名
                TimeDrug firstTime = timeDrugList.get(0);
                // Keeps the token after the first space of the entry's time string, which is the
                // clock part when the time is stored as date then time.
                remindTime = firstTime.getTime().split(" ")[1];
                remindMedecine = firstTime.getPlans().get(0).getMedicineName();
                if (timeDrugList.size() > 1) {
                    // Only a second entry can arm the next alarm; with a single entry nextMillis
                    // stays -1 and nothing is rescheduled.
                    nextMillis = DingCareUtils.parseTime(timeDrugList.get(1).getTime());
                }
            }
        }
        // 无数据则返回
        if (TextUtils.isEmpty(remindTime) || TextUtils.isEmpty(remindMedecine)) return;
        // 当前时间与提醒时间前后10分钟比较
        long currentTime = System.currentTimeMillis();
        // The window is checked against the stored remind_time preference, not the first entry's
        // time; 600000 ms is ten minutes, so a plan of 08:30 accepts 08:20 through 08:40.
        long planTime = DingCareUtils.parseTime(LocalConfig.getStringPref("remind_time"));
        if (currentTime >= (planTime - 600000L) &&
                currentTime <= (planTime + 600000L)) {
            // 判断药盒是否在工作
            int isRun = LocalConfig.getIntPref("box_is_run");
            if (isRun == 0) {
                DingCareUtils.showNotification(context, remindTime, remindMedecine);
                try {
                    // 震动10s
                    final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // The pattern waits 500 ms, vibrates 200, pauses 500 and vibrates 200; repeat
                    // index 1 keeps looping it until the delayed cancel below.
                    vibrator.vibrate(new long[]{500, 200, 500, 200}, 1);
                    // 播放铃声10s
                    final Ringtone ringtone = RingtoneManager.getRingtone(context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    if (ringtone != null) ringtone.play();
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ringtone != null) ringtone.stop();
                            vibrator.cancel();
                        }
                    }, 10000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DialogActivity.start(context, Intent.FLAG_ACTIVITY_NEW_TASK, remindMedecine, remindTime);
            }
        }
        // 计划下一次定时
        if (nextMillis != -1) {
            DingCareUtils.scheduleRemind(context, nextMillis);
        }
    }
}
