/*
 * Static helpers for the medication box. They parse and format minute-precision times, and they
 * collect the next upcoming dose times from the record and plan databases. They also post the
 * reminder notification and set or cancel the one-shot alarm that wakes DingCareReceiver. Most of
 * these methods read the bound box's address through BoxDBController, so a box row must exist when
 * they run. scheduleRemind and cancelRemind share the same PendingIntent identity and the
 * "remind_time" preference, so the two methods always act on the same single reminder.
 */
package com.evrodor.dingbox.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.bean.TimeDrug;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.receiver.DingCareReceiver;
import com.evrodor.dingbox.ui.BoxRemindJumpActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DingCareUtils {

    /**
     * A new SimpleDateFormat is built on every call, because that class is not thread-safe.
     * Seconds and milliseconds are dropped, so passing the result to parseTime gives back the time
     * truncated to the minute.
     */
    public static String formatTime(long remindTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(remindTime);
    }



    /**
     * Returns -1 for null, empty or unparsable input, so callers must check for -1 before using
     * the result as a time.
     */
    public static long parseTime(String dateStr) {
        long millis = -1;
        if (!TextUtils.isEmpty(dateStr)) {
            //转换日期
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date d = format.parse(dateStr);
                millis = d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return millis;
    }

    public static List<TimeDrug> getUpcomingDrugs(Context context){
        long time1 = System.currentTimeMillis();

        // The records are limited to the currently stored box, keyed by its address without
        // colons. The same lookup is repeated for every record in buildTimeDrugs.
        List<MedRecord> records = RecordDBController.getInstance(context).getRecentUnfinishedRecords(BoxDBController.getInstance(context).getBoxInfo().getAddressWithoutColons());
        List<TimeDrug> timeDrugs = buildTimeDrugs(context,records);

        long time2 = System.currentTimeMillis();
         return  timeDrugs;
    }

    /**
     * Groups the records by plan time and returns at most the first 4 times that have plans.
     */
    private static List<TimeDrug> buildTimeDrugs(Context context, List<MedRecord> medRecords) {
        // planTimes runs in parallel with timeDrugs: the index of a plan time in planTimes is the
        // index of its TimeDrug. This lets the else branch find the right group with indexOf.
        List<String> planTimes = new ArrayList<>();
        List<TimeDrug> timeDrugs = new ArrayList<>();

        for (MedRecord medRecord : medRecords) {
            // The plan can be null. A time whose records all lack a plan still gets a TimeDrug
            // with no plans, and that TimeDrug is dropped by the filter below.
            MedPlan medPlan = PlanDataHelper.getPlan(
                    context, medRecord.getMplanItemId(), BoxDBController.getInstance(context).getBoxInfo().getAddressWithoutColons(), 1);

            if (!planTimes.contains(medRecord.getPlanTime())) {
                planTimes.add(medRecord.getPlanTime());


                TimeDrug timeDrug = new TimeDrug();
                timeDrug.setTime(medRecord.getPlanTime());

                if (medPlan != null)
                    timeDrug.addPlan(medPlan);

                timeDrugs.add(timeDrug);


            } else {
                int index = planTimes.indexOf(medRecord.getPlanTime());
                if (medPlan != null)
                    timeDrugs.get(index).addPlan(medPlan);
            }
        }

        // Groups keep the order in which their time first appears in the records. For example,
        // records at times A, A, B, C, where B's plan is missing, give the groups A(2), B(0),
        // C(1), and the result is [A, C]. Empty groups do not count toward the limit of 4.
        int count = 0;
        List<TimeDrug> drugs = new ArrayList<>();
        for (TimeDrug timeDrug : timeDrugs) {
            if (timeDrug.getPlans().isEmpty())
                continue;

            count++;
            drugs.add(timeDrug);

            if (count >= 4)
                break;
        }

        return drugs;
    }

    public static boolean isBoxConnected(Context context) {
        // False when the service is not yet bound (getService returns null), so there is no null
        // pointer exception before isConnected is asked.
        return BoxManager.getInstance(context).getService() != null && BoxManager.getInstance(context).getService().isConnected();
    }


    public static void showNotification(Context context, String nPatientName, String nText) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent buttonIntent = new Intent(context, BoxRemindJumpActivity.class);
        Bundle mBundle = new Bundle();
        buttonIntent.putExtras(mBundle);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and replaces its extras each time.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;

        String ticker = context.getString(R.string.ding_notification_ticker);
        Bitmap largeBitmap = null;

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When the package info is found, the app label replaces the ticker string and the app
        // icon becomes the large icon. The bundled large icon is used only when the lookup fails.
        if (info != null) {
            ticker = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
            Drawable drawable = info.applicationInfo.loadIcon(context.getPackageManager());
            largeBitmap = drawableToBitmap(drawable);
        } else {
            largeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ding_notification_icon_large);
        }

        // Lollipop and later also get the accent color. Below Jelly Bean, the framework builder
        // with the older getNotification call is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ding_notification_icon)
                    .setTicker(ticker)
                    .setColor(context.getResources().getColor(R.color.ding_notification_small_bj))
                    .setLargeIcon(largeBitmap)
                    .setContentTitle(ticker)
                    .setContentText(context.getString(R.string.ding_notification_content_text, nPatientName, nText))
                    .setContentIntent(mPendingIntent).build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ding_notification_icon)
                    .setLargeIcon(largeBitmap)
                    .setTicker(ticker)
                    .setContentTitle(ticker)
                    .setContentText(context.getString(R.string.ding_notification_content_text, nPatientName, nText))
                    .setContentIntent(mPendingIntent).build();
        } else {
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ding_notification_icon)
                    .setLargeIcon(largeBitmap)
                    .setTicker(ticker)
                    .setContentTitle(ticker)
                    .setContentText(context.getString(R.string.ding_notification_content_text, nPatientName, nText))
                    .setContentIntent(mPendingIntent).getNotification();
        }
        // FLAG_AUTO_CANCEL removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 257 means each new reminder replaces the one already shown instead of
        // adding another.
        notificationManager.notify(257, notification);
    }

    /**
     * Returns null for any drawable that is neither a BitmapDrawable nor a NinePatchDrawable.
     * showNotification then passes that null to setLargeIcon.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
                            : Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static void scheduleRemind(Context context, long timeInMillis) {
        // Cancelling first leaves at most one pending alarm and clears the stored time before the
        // new one is written.
        cancelRemind(context);

        LocalConfig.putStringPref("remind_time", formatTime(timeInMillis));
        Intent mintent = new Intent(context, DingCareReceiver.class);
        // The intent targets the same component with the same request code as in cancelRemind, so
        // the two PendingIntents match and cancel can find this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mintent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is one-shot and uses RTC_WAKEUP, so it is set on wall-clock time and wakes the
        // device. Rescheduling means calling this method again.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    public static void cancelRemind(Context context) {
        // The empty string marks "no reminder scheduled" in the preference.
        LocalConfig.putStringPref("remind_time", "");
        Intent mintent = new Intent(context, DingCareReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mintent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
