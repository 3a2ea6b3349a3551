/*
 * Android service that wakes on intents scheduled with AlarmManager and, by the intent's action,
 * raises medication alarms, refill reminders, jitter alerts or incoming-call prompts. For an alarm
 * it looks up the box alarm, checks the trigger time, may show a notification or dialog, and at
 * the deadline connects the pill boxes or checks for missed pills. Deadline alarms add their
 * device to mFiringDevice and raise mFiring. The Otto subscriber then reacts to connection-state
 * events, retrying the connection twice before it gives up and checks for missed pills. Static
 * helpers schedule and cancel the pending intents, and the bus registration lives between onCreate
 * and onDestroy.
 */
package com.jalrafen.sdk.support.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.squareup.otto.Subscribe;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.AppLifecycleManager;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.core.sdk.MemoAlarm;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.core.sdk.utils.NotifyUtils;
import com.jalrafen.sdk.memobox.MemoBoxPushManager;
import com.jalrafen.sdk.memobox.bledevice.IConnectAllCallback;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.RefillReminderEntity;
import com.jalrafen.sdk.support.data.push.PushJsonDataInfo;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AlarmNotifyEvent;
import com.jalrafen.sdk.support.eventbus.event.RefillNotifyEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.widget.AlarmDialogAlarm;
import com.jalrafen.sdk.ui.widget.AlarmDialogJitter;
import com.jalrafen.sdk.utils.common.os.MIUIUtils;
import com.jalrafen.sdk.utils.tools.GsonUtils;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.NotificationUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AlarmService extends Service {

    private static final String LOG_TAG = AlarmService.class.getSimpleName();

    private Context context;
    /**
     * Trigger time, in seconds, of the last alarm that produced a notification, so a repeated
     * intent for the same trigger does not notify twice.
     */
    private int lastAlarmTime;

    /**
     * Count of deadline alarms still waiting on a device connection result; raised once per
     * deadline intent, even for a device already listed, and lowered by the connection-state
     * subscriber.
     */
    private int mFiring;
    /**
     * Reconnect attempts made since the last deadline alarm; static, but replaced with a fresh
     * counter on each onCreate.
     */
    private static AtomicInteger mRetryTimes;
    /**
     * Devices with a pending deadline; the contains check before adding keeps each device at most
     * once.
     */
    private List<MemoBoxDeviceEntity> mFiringDevice = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mRetryTimes = new AtomicInteger(0);
        // Registration is needed for on(DeviceConnectionStateChangedEvent) to receive events; it
        // is undone in onDestroy.
        EventBus.defaultBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.defaultBus().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Without an auto-login token the intent is ignored, whatever its action.
        if (!BaseApplication.mQQCore.mAccountManager.hasAutoLoginToken()) {
            LogUtils.i(LOG_TAG, "onStartCommand: has unregister");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        LogUtils.i(LOG_TAG, "onStartCommand: " + action + " " + startId);

        // Dispatch by action; any other action is logged and dropped.
        if (IntentAction.ALARMSERVICE.ALARM_ACTION.equals(action)) {
            handleAlarmAction(intent, startId);
        } else if (IntentAction.ALARMSERVICE.REFILL_ACTION.equals(action)) {
            handleRefillAction(intent, startId);
        } else if (IntentAction.ALARMSERVICE.JITTER_ACTION.equals(action)) {
            handleJitterAction(intent, startId);
        } else if (IntentAction.ALARMSERVICE.CALLING_ACTION.equals(action)) {
            handleCallingAction(intent, startId);
        }

        // Not sticky, so the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    public void handleAlarmAction(Intent intent, int startId) {
        // Defaults to true, so an alarm intent without this extra runs the deadline branch below.
        boolean is_alarm_deadline=intent.getBooleanExtra(BundleKeys.Alarm.Service.IS_ALARM_DEADLINE,true);

        // Fixed value, used only in log output.
        int notification = 1;
        int alarmId = intent.getIntExtra(BundleKeys.Alarm.ALARMID, 0);
        // Trigger time in seconds; it is multiplied by 1000 before cancelling and compared against
        // currentTimeMillis divided by 1000.
        int trigger = intent.getIntExtra(BundleKeys.Alarm.Service.TRIGGER_AT_SECONDS, 0);
        boolean postponeAlarm = intent.getBooleanExtra(BundleKeys.Alarm.Service.POSTPONEALARM, false);
        LogUtils.d(LOG_TAG, String.format("handleAlarmAction: startId %d, notification %s %d %s", startId,
                notification, alarmId, TimeUtils.getDateTime(trigger))+",is_alarm_deadline:"+is_alarm_deadline);

        BoxAlarm alarm = BaseApplication.mQQCore.mMemoBoxAlarmManager.getBoxAlarm(alarmId);
        // The alarm no longer exists, so the scheduled pending intent is cancelled under the
        // request code stored in the intent by startAlarmService, stopping it from firing again.
        if (alarm == null) {
            LogUtils.d(LOG_TAG, "handleAlarmAction()if (alarm == null) {ggz+闹钟泄露，这里取消闹钟 alarm " + alarmId + " trigger " + TimeUtils.getDateTime(trigger));
            int request_code = intent.getIntExtra(BundleKeys.Alarm.Service.REQUEST_CODE, 0);
            stopAlarmService(this, request_code, trigger * 1000L);
            LogUtils.w(LOG_TAG, "handleAlarmAction: not found alarm " + alarmId + " trigger " + TimeUtils.getDateTime(trigger));
            return;
        }

        // Postponed alarms are checked with their own trigger rule; either failing check ends
        // handling with no notification and no deadline work.
        if(postponeAlarm){
            if (!alarm.validIsTriggerTimeForPostpone(trigger)) {
                LogUtils.e(LOG_TAG, "postponeAlarm--handleAlarmAction: invalid trigger time:" + TimeUtils.getDateTime(trigger)+",is_alarm_deadline:"+is_alarm_deadline);
                return;
            }
        }
        else {
            if (!alarm.validIsTriggerTime(trigger)) {
                LogUtils.e(LOG_TAG, "handleAlarmAction: invalid trigger time:" + TimeUtils.getDateTime(trigger)+",is_alarm_deadline:"+is_alarm_deadline);
                return;
            }
        }

        // Every-two-days alarms are skipped on days when checkAlarmTwoDayEnable(0) reports them as
        // off.
        if (alarm.getAlarm().isRepeatEveryTwoday() && !alarm.getAlarm().checkAlarmTwoDayEnable(0)) {
            LogUtils.d(LOG_TAG, "isRepeatEveryTwoday:enable:false");
            return;
        }

        LogUtils.e(LOG_TAG, "alarmId:" + alarmId + ",notification:" + notification + ",AppStartTime:" + TimeUtils.getDateTime(AppLifecycleManager.getInstance().getAppStartTime())
                + ",当前时间:" + TimeUtils.getDateTime(System.currentTimeMillis()) + ",闹铃时间:" + TimeUtils.getDateTime(trigger)+",is_alarm_deadline:"+is_alarm_deadline);
        //通知栏操作处理
        LogUtils.e(LOG_TAG,"AppStartTime:" + AppLifecycleManager.getInstance().getAppStartTime() + ",triggerAtSeconds:" + trigger + ",System.currentTimeMillis() - triggerAtSeconds==" + (System.currentTimeMillis() / 1000L - trigger));
        // A notification needs a trigger later than the app start time, no more than 360 seconds
        // in the past and different from the last one notified. For example, trigger 1000 and now
        // 1300 gives 300 and notifies, while now 1400 gives 400 and is silent. A trigger still in
        // the future gives a negative difference and also passes.
        if (trigger > AppLifecycleManager.getInstance().getAppStartTime()) {

            if (System.currentTimeMillis() / 1000L - trigger < 360 &&
                    lastAlarmTime != trigger) {

                // Stored before showing, so a second intent carrying the same trigger is filtered
                // out.
                lastAlarmTime = trigger;
                showNotification(this, getString(R.string.alarm_notification, alarm.getAlarmPillName()), alarm);

            }
        }

        //判断当前是否服药截止时间
        if(is_alarm_deadline) {
            // A virtual box has nothing to connect, so missed pills are checked at once. Real
            // boxes are all connected, and 30 seconds after connecting finishes they are
            // disconnected again if the app is in the background.
            if (alarm.getDevice().isAppVirtualBox()) {//虚拟智能盒子
                BaseApplication.mQQCore.mMemoBoxAlarmManager.checkAppMissedPills();
            } else {

                BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(new IConnectAllCallback() {
                    @Override
                    public void onConnectAllFinished() {
                        HandlerUtils.runUITask(new Runnable() {
                            @Override
                            public void run() {
                                if (!AppLifecycleManager.getInstance().isRunningForeground()) {
                                    BaseApplication.mQQCore.mMemoBoxDeviceManager.disconnectAllDevice();
                                }
                            }
                        }, 30000L);
                    }
                },true);
            }


            // Even a virtual box is recorded here, and the subscriber's checks treat it as
            // matching any connection event; the retry counter restarts for each deadline.
            if (!mFiringDevice.contains(alarm.getDevice())) {
                mFiringDevice.add(alarm.getDevice());
            }
            mFiring++;
            mRetryTimes.set(0);
        }
    }

    public void handleRefillAction(Intent intent, int startId) {
        LogUtils.d(LOG_TAG, "handleRefillAction(" +
                "Intent intent:" + intent.toURI() + ", int startId:" + startId
                + ")");

        int remindId = intent.getIntExtra(BundleKeys.Alarm.ALARMID, 0);
        // A refill reminder whose id is not found is logged and dropped.
        RefillReminderEntity entity = BaseApplication.mQQCore.mRefillReminderManager.get(remindId);
        if (entity == null) {
            LogUtils.w(LOG_TAG, "handleRefillAction: not found " + remindId);
            return;
        }

        // The notification text is formatted with the reminder's pill description.
        showRefillNotification(this, getString(R.string.refill_reminder_notification, entity.pill_desc), remindId);
    }

    /**
     * Builds the launch intent for the main activity, then notifies by one of two paths. When
     * NotifyUtils.onNotify returns false, it shows the SDK's own notification and, if an activity
     * is in front, a dialog. It then reports the alarm for non-guest accounts and always posts
     * AlarmNotifyEvent.
     */
    public static void showNotification(Context context, String msg, BoxAlarm alarm) {
        LogUtils.i(LOG_TAG, "showNotification: " + msg);

        // 启动Activity的
        Intent intent = BaseApplication.app.getMemo().getMainIntent(context);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Replaces the ACTION_MAIN set above, so this action is the one the activity receives.
        intent.setAction("com.jalrafen.project.service.AlarmServiceExtra.Noti");
        intent.putExtra(BundleKeys.Alarm.ALARMID, alarm.getAlarm().getAlarmId());


        // The default notification uses the same id, from the class-name hash, for every alarm.
        if (!NotifyUtils.onNotify(new MemoAlarm(alarm.getDevice(), alarm.getAlarm(), alarm.getAlarmDescList()))) {
            NotificationUtils.doShowAlarmNotification(NotificationUtils.SELF_NOTIFICATION, intent,
                    AlarmService.class.getSimpleName().hashCode(),
                    msg, msg);

            // The dialog needs a running activity as its context, so it is shown only when the app
            // is in front and one is known.
            if (AppLifecycleManager.getInstance().isRunningForeground() && AppLifecycleManager.getInstance().getCurrentRunningActivity() != null) {
                final AlarmDialogAlarm alarmDialogAlarm=new AlarmDialogAlarm(AppLifecycleManager.getInstance().getCurrentRunningActivity(),alarm);
                alarmDialogAlarm.show();

            }
        }

        //发送Alarm通知报告
        if (!BaseApplication.mQQCore.mAccountManager.isGuest()) {//不是游客
            // The report carries the alarm id, its next alarm time and the device id.
            BaseApplication.mQQCore.mBusinessManager.sendAlarmNotifyReport(alarm.getAlarm().getAlarmId(), alarm.getAlarm().getAlarmTimeNext(), alarm.getDevice().getDeviceId());
        }

        EventBus.defaultBus().post(new AlarmNotifyEvent());
    }

    /**
     * Posts RefillNotifyEvent, then shows an alert notification that opens the main activity with
     * the reminder id. Its id hashes the class name plus "refill", keeping it apart from the alarm
     * notification's id.
     */
    public static void showRefillNotification(Context context, String msg, int remindId) {
        LogUtils.d(LOG_TAG, "showRefillNotification: " + msg);

        // 启动Activity的
        Intent intent = MemoSDK.getInstance().getMainIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("com.jalrafen.project.service.RefillReminder.Noti");
        intent.putExtra(BundleKeys.Alarm.ALARMID, remindId);

        EventBus.defaultBus().post(new RefillNotifyEvent());

        NotificationUtils.doShowAlertNotification(NotificationUtils.SELF_NOTIFICATION, intent,
                (AlarmService.class.getSimpleName() + "refill").hashCode(),
                msg, msg);
    }

    /**
     * Stores the request code in the intent so a later handleAlarmAction can cancel this exact
     * schedule. FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the
     * same request code and intent. An interval of 0 schedules one wake-up at trigger, in
     * wall-clock milliseconds, and any other value repeats every interval milliseconds.
     */
    public static void startAlarmService(Context context, int requestCode, Intent intent, long trigger, long interval) {
        intent.putExtra(BundleKeys.Alarm.Service.REQUEST_CODE, requestCode);
        PendingIntent pi = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (interval == 0) {
            LogUtils.d(LOG_TAG, "startAlarmService(" +
                    "manager.set(RTC_WAKEUP," +
                    "requestCode:" + requestCode +
                    ",triggerAtMillis:" + ","+TimeUtils.getDateTime(trigger));
            manager.set(AlarmManager.RTC_WAKEUP, trigger, pi);
        } else {
             LogUtils.d(LOG_TAG, "startAlarmService(" +
                    "manager.setRepeating(RTC_WAKEUP," +
                    "requestCode:" + requestCode +
                    ",triggerAtMillis:" + TimeUtils.getDateTime(trigger) +
                    ",intervalMillis:" + interval);
             manager.setRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, pi);
        }
    }

    /**
     * Rebuilds the intent with the same component and ALARM_ACTION. Pending-intent matching
     * ignores extras, so this cancels the alarm scheduled under requestCode when that intent
     * carried the same component and action. The trigger argument is used only in the log.
     */
    public static void stopAlarmService(Context context, int requestCode, long trigger) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(IntentAction.ALARMSERVICE.ALARM_ACTION);

        PendingIntent pi = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pi);

        LogUtils.d(LOG_TAG, "manager.cancel(pendingIntent);,requestCode:" + requestCode + ",triggerAtMillis:" + ","+TimeUtils.getDateTime(trigger));
    }

    /*---------------------------------- OTTO ---------------------------------*/
    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event) {
        // Events are ignored after logout or when no deadline is pending.
        if(!BaseApplication.mQQCore.mAccountManager.hasAutoLoginToken())
            return;

        if (mFiring == 0)
            return;

        final MemoBoxDeviceEntity device = event.getDevice();
        // A connected event settles one pending deadline when either this device or the virtual
        // box is listed, and both are then removed. For example, two deadlines pending give
        // mFiring 2, and one connection lowers it to 1.
        if (device.isConnected()) {
            if (mFiringDevice.contains(device) || mFiringDevice.contains(BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox())) {
                mFiring--;
                mFiringDevice.remove(device);
                mFiringDevice.remove(BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox());
            }
        } else if (device.isDisconnected()) {

            if (mFiringDevice.contains(device) || mFiringDevice.contains(BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox())) {
                // getAndIncrement returns 0 and then 1 on the first two disconnects, so the
                // reconnect is tried twice. On the third disconnect the value 2 ends the wait, and
                // missed pills are checked. After each retry, devices are disconnected 20 seconds
                // later if the app is in the background.
                if (mRetryTimes.getAndIncrement() <= 1) {
                    LogUtils.i(LOG_TAG, "onUpdate: canRetry to connectAll again!");
                    BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(new IConnectAllCallback() {
                        @Override
                        public void onConnectAllFinished() {
                            HandlerUtils.runUITask(new Runnable() {
                                @Override
                                public void run() {
                                    if (!AppLifecycleManager.getInstance().isRunningForeground()) {
                                        BaseApplication.mQQCore.mMemoBoxDeviceManager.disconnectAllDevice();
                                    }
                                }
                            }, 20000L);
                        }
                    }, true);
                } else {
                    mFiring--;
                    mFiringDevice.remove(device);
                    mFiringDevice.remove(BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox());

                    //检测有没有漏服的药片
                    BaseApplication.mQQCore.mMemoBoxAlarmManager.checkMissedPills();
                }
            }
        }
    }

    /**
     * Shows a jitter message from the title and content extras. In the foreground it opens a
     * dialog on the current activity. In the background on a device that is not MIUI it posts a
     * notification that opens the main activity with the sender uid and message type. In the
     * background on MIUI nothing is shown.
     */
    public void handleJitterAction(Intent intent, int startId) {
        LogUtils.d(LOG_TAG, "handleJitterAction(" +
                "Intent intent:" + intent.toURI() + ", int startId:" + startId
                + ")");

        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("content");

        if (AppLifecycleManager.getInstance().isRunningForeground() && AppLifecycleManager.getInstance().getCurrentRunningActivity() != null) {
            final AlarmDialogJitter alarmDialogAlarm=new AlarmDialogJitter(AppLifecycleManager.getInstance().getCurrentRunningActivity(),title,msg);
            alarmDialogAlarm.show();
        } else if(!MIUIUtils.isMIUI()){

            Intent newIntent = MemoSDK.getInstance().getMainIntent(BaseApplication.getContext());//启动对应APP的MainActivity
            newIntent.setAction("com.jalrafen.action.NOTIFICATION_PUSH_CLIENT");
            newIntent.putExtra(BundleKeys.PushMsg.FROM_UID, intent.getLongExtra(BundleKeys.PushMsg.FROM_UID, 0L));
            newIntent.putExtra(BundleKeys.PushMsg.MSG_TYPE, intent.getIntExtra(BundleKeys.PushMsg.MSG_TYPE, 0));

            LogUtils.d(LOG_TAG, "handleJitterAction(Intent intent:"  + ") + ", "newIntent:" + newIntent.toUri(1));
            // Uses notification type 1 with the push request code; the title is the app name and
            // the body the message content.
            NotificationUtils.doShowAlertNotification(1, newIntent,
                    BundleKeys.PushMsg.REQUEST_CODE,
                    getString(R.string.app_name), msg);
        }
    }

    public void handleCallingAction(Intent intent, int startId) {
        LogUtils.d(LOG_TAG, "handleCallingAction(" +
                "Intent intent:" + intent.toURI() + ", int startId:" + startId
                + ")");

        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("content");

         // JSON payload of the call push, parsed into PushJsonDataInfo and also passed on
         // unchanged to the call screen or the notification.
         String mJson = intent.getStringExtra(BundleKeys.PushMsg.MSG_DATA);

        PushJsonDataInfo jsInfo = GsonUtils.getGson().fromJson(mJson,PushJsonDataInfo.class);

        // The channel is put in the call queue before any UI is shown, whichever branch follows.
        MemoBoxPushManager.getInstance().setCallQueue(jsInfo.getChannel_id(), true);

        // 如果APP在前台，直接弹出呼叫页面
        if (AppLifecycleManager.getInstance().isRunningForeground()) {
            InnerProxy.ICallupProxy callupProxy = BaseApplication.app.getInnerProxy().getCallupProxy();
            if (null != callupProxy) {
                callupProxy.startCallMe(this,
                        jsInfo.getFrom_uid(), jsInfo.getChannel_id(),mJson);
            }
        } else if(!MIUIUtils.isMIUI()) { // 如果APP在后台，需要用户先点击通知，才会弹出界面
            // In the background on a device that is not MIUI, the notification carries the sender
            // uid, message type and raw JSON, so the main activity can open the call after the
            // user taps it.
            Intent newIntent = MemoSDK.getInstance().getMainIntent(BaseApplication.getContext());//启动对应APP的MainActivity
            newIntent.setAction("com.jalrafen.action.NOTIFICATION_PUSH_CLIENT");
            newIntent.putExtra(BundleKeys.PushMsg.FROM_UID, jsInfo.getFrom_uid());
            newIntent.putExtra(BundleKeys.PushMsg.MSG_TYPE, jsInfo.getMsg_type());
            newIntent.putExtra(BundleKeys.PushMsg.MSG_DATA, mJson);

            LogUtils.d(LOG_TAG, "handleCallingAction(Intent intent:"  + ") + ", "newIntent:" + newIntent.toUri(1));
            NotificationUtils.doShowCallingNotification(2, newIntent,
                    BundleKeys.PushMsg.REQUEST_CODE,
                    getString(R.string.app_name), msg);
        }

    }

}
