/*
 * Lazily created singleton that handles server push signals and holds push-related state. process
 * sends push type 4 to a log upload keyed by the user's email or phone, and turns any other type
 * into a PushData report. A report is sent at once if the application is marked initialised, and
 * otherwise buffered in pushList until sendAllToService flushes it. The class also keeps a
 * per-channel call flag map and a queue of push dialogs, which MemoBoxMessageManager fills when a
 * dialog cannot be shown immediately, plus a check for whether the current activity may host one.
 */
package com.jalrafen.sdk.memobox;

import android.app.Activity;
import android.text.TextUtils;

import com.jalrafen.sdk.core.app.AppLifecycleManager;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.PushData;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.data.push.PushDialogEntry;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 负责推送消息的管理
 */
public class MemoBoxPushManager {

    private static final String TAG = MemoBoxPushManager.class.getSimpleName();
    private static MemoBoxPushManager instance;
    private ArrayList<PushData> pushList;
    /**
     * Stays false until setBaseApplicationIsInit(true); while false, reports are buffered instead
     * of sent.
     */
    private boolean baseApplicationIsInit = false;
    //用于标记 某一个channel是否在通话状态
    private HashMap<String, Boolean> callMap;
    /**
     * A ConcurrentLinkedQueue, so dialogs are returned by getPushDialogQueuePoll in the order they
     * were added.
     */
    private Queue<PushDialogEntry> pushDialogEntryQueue;

    public MemoBoxPushManager() {
        this.pushList = new ArrayList<>();
        this.callMap = new HashMap<>();
        pushDialogEntryQueue = new ConcurrentLinkedQueue<PushDialogEntry>();
    }

    public static MemoBoxPushManager getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new MemoBoxPushManager();
        }
        return instance;
    }

    public void process(int pushtype, int sendTime, String fromUid) {
        switch (pushtype) {
            case 4:    //上传日志
                try {
                    UserInfoEntity user = BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo();
                    // sendTime is in seconds; multiplying by 1000L keeps the product in long,
                    // because 1,700,000,000 × 1000 would overflow an int.
                    String date = TimeUtils.getTimeFormat(sendTime * 1000L, TimeUtils.DATE_FORMAT_DATE);
                    String userKey = "06c733x10ng2";
                    // An email is preferred over a phone number; if the user is invalid or both
                    // are empty, the default key is kept.
                    if (user.isValid()) {
                        if (!TextUtils.isEmpty(user.email)) {
                            userKey = user.email;
                        } else if (!TextUtils.isEmpty(user.tel)) {
                            userKey = user.tel;
                        }
                    }
                    LogUtils.i(TAG, String.format("userKey:%s date:%s", userKey, date));
                    // 上传日志
                    BaseApplication.mQQCore.mMemoBoxAccountManager.sendFeedback(userKey, String.format("服务器触发上传日志_Android_%s_%s", userKey, date), false, date);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;
            default:
                // Built from the push's send time and the app's start time.
                PushData pushData = new PushData(sendTime, AppLifecycleManager.getInstance().getAppStartTime());
                MemoBoxPushManager.getInstance().sendToService(pushData);
                break;
        }
    }

    private void sendToService(PushData pushData) {
        // Without a core or for a guest account the report is dropped, not buffered.
        if (BaseApplication.mQQCore == null || BaseApplication.mQQCore.mAccountManager.isGuest()) {
            return;
        }

        if (baseApplicationIsInit) {
            BaseApplication.mQQCore.mBusinessManager.sendPushStatusReport(pushData.getSendTime(), pushData.getRecvTime());
        } else {
            pushList.add(pushData);
        }

    }

    public void sendAllToService() {
        if (BaseApplication.mQQCore == null || BaseApplication.mQQCore.mAccountManager.isGuest()) {
            return;
        }
        // Before initialisation this does nothing and the buffered reports stay queued.
        if (baseApplicationIsInit) {
            for (int i = 0; i < pushList.size(); i++) {
                BaseApplication.mQQCore.mBusinessManager.sendPushStatusReport(pushList.get(i).getSendTime(), pushList.get(i).getRecvTime());
            }
            // Cleared only after every buffered report has been passed to sendPushStatusReport.
            pushList.clear();
        }
    }

    public void setBaseApplicationIsInit(boolean is_init) {
        baseApplicationIsInit = is_init;
    }

    public void setCallQueue(String channelID, boolean isJoin) {
        callMap.put(channelID, isJoin);
    }

    public boolean getCallChannelState(String channelID) {
        // A channel never set reports false.
        if (callMap.containsKey(channelID)) {
            return callMap.get(channelID);
        }
        return false;
    }

    public void addPushDialogToQueue(PushDialogEntry pushDialogEntry) {
        if (pushDialogEntryQueue != null) {
            pushDialogEntryQueue.add(pushDialogEntry);
        }
    }

    public PushDialogEntry getPushDialogQueuePoll() {
        if (pushDialogEntryQueue != null) {
            return pushDialogEntryQueue.poll();
        }
        return null;
    }

    public int getPushDialogQueueSize() {
        if (pushDialogEntryQueue == null) {
            return 0;
        }
        return pushDialogEntryQueue.size();
    }

    public Activity getAblePushCurrentRunningActivity() {
        Activity currentRunningActivity = AppLifecycleManager.getInstance().getCurrentRunningActivity();
        if (currentRunningActivity == null) {
            // Returns null when there is no current activity or it is one of the two named
            // classes, which makes the message manager queue the dialog.
            return null;
        } else if (currentRunningActivity.getClass().getSimpleName().equals("ScaleLogoActivity")
                || currentRunningActivity.getClass().getSimpleName().equals("SplashViewPagerActivity")) {
            return null;
        }
        return currentRunningActivity;
    }
}
