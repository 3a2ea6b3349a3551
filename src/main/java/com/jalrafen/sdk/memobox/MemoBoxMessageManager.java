/*
 * Keeps an in-memory list of inbox messages that mirrors the local database and is topped up from
 * the server. load refills the list from the database through loadLocal, then passes the highest
 * known sequence number to the business manager. storeMessageFromServer takes a server batch,
 * records its highest sequence, and routes each message by msg_type to friend, supervise, alarm,
 * feedback, version or push-dialog handling. Messages meant for the inbox are inserted at the
 * front and saved, and additions and clears go through helpers that post MessageDataChangedEvent
 * on the default EventBus. Click, read and finish handlers change entries in place and write them
 * back to the database.
 */
package com.jalrafen.sdk.memobox;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.AppLifecycleManager;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MessageEntity;
import com.jalrafen.sdk.support.data.push.PushDialogEntry;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AddFriendEvent;
import com.jalrafen.sdk.support.eventbus.event.AlarmNotifyEvent;
import com.jalrafen.sdk.support.eventbus.event.FeedbackNewReplyEvent;
import com.jalrafen.sdk.support.eventbus.event.MessageDataChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.SuperviseNotifyEvent;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.common.PushDialogActivity;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;
import com.jalrafen.sdk.utils.tools.NotificationUtils;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 消息相关
 */
public class MemoBoxMessageManager {
    private static final String LOG_TAG = MemoBoxMessageManager.class.getSimpleName();
    private Context mContext;
    /**
     * Treated as newest-first: addMessage inserts at index 0, and getMaxMessageSeq and
     * hasUnreadMessage look only at index 0.
     */
    private List<MessageEntity> mMessageList = new ArrayList<>();

    public MemoBoxMessageManager(Context context) {
        this.mContext = context;
    }

    /**
     * 加载消息列表
     */
    public void load() {
        mMessageList.clear();
        loadLocal();
        // Runs after loadLocal so getMaxMessageSeq can also see the newest locally stored message.
        loadRemote();
    }

    public List<MessageEntity> getMessageList() {
        // The copy keeps callers from adding or removing entries in the manager's list, though the
        // entries themselves are shared.
        return new ArrayList<>(mMessageList);
    }

    public long getMaxMessageSeq() {
        // Takes the larger of the stored sequence and the head entry's sequence; for example,
        // stored 120 with head 125 gives 125, and an empty list gives 120.
        long max_seq = MemoBoxCommon.getMaxMessageSeq();
        if (mMessageList != null && mMessageList.size() != 0) {
            long last_seq = mMessageList.get(0).msg_seq;
            if (last_seq > max_seq) {
                max_seq = last_seq;
            }
        }
        return max_seq;
    }

    /**
     * 消息界面是否有未读消息，只检查最新一条消息
     *
     * @return false 无， true 有
     */
    public boolean hasUnreadMessage() {
        Iterator<MessageEntity> iterator = mMessageList.iterator();
        if (iterator.hasNext()) {
            MessageEntity message = iterator.next();
            // An rtime of 0 means the entry has never been stamped by setMessageRead.
            if (message.rtime == 0) {
                return true;
            }
        }
        return false;
    }

    public void setMessageRead() {
        // Runs on the network thread because every entry is written to the database with saveToDB.
        ThreadManager.executeOnNetWorkThread(new Runnable() {
            @Override
            public void run() {
                //更新所有数据
                int i = 0;
                // Seconds since the epoch, narrowed to int to fit rtime.
                int currentTimeStamp = (int) (System.currentTimeMillis() / 1000);
                for (MessageEntity message : mMessageList) {
                    i++;
                    message.rtime = currentTimeStamp;
                    message.saveToDB();
                    // i is counted before this check, so the loop stamps and saves at most the
                    // first 50 entries.
                    if (i >= 50) {
                        break;
                    }
                }
            }
        });
    }


    /**
     * 处理一条信息完成
     */
    public void finishedMessage(long msgreq) {
        // Only the first entry with this sequence is updated; status 1 is what the click handlers
        // treat as already handled, since they require status 0.
        for (MessageEntity message : mMessageList) {
            if (message.msg_seq == msgreq) {
                //加快写入速度，更新本地
                LogUtils.i(LOG_TAG, "finishedMessage: " + msgreq);
                message.status = 1;
                message.saveToDB();
                break;
            }
        }
    }


    /**
     * 消息界面点击某一项消息，跳转处理
     */
    public void handleMessageClick(MessageEntity message) {
        //同意 好友申请
        if (message.msg_type == 3 && message.to_uid == BaseApplication.mQQCore.mAccountManager.getUid()
                && message.status == 0) {//没处理过
            // Only a type 3 request addressed to the logged-in user and still at status 0 is
            // passed on; any other message is ignored.
            BaseApplication.mQQCore.mMemoBoxFriendManager.tryAddNewFriendReq(message);
        }
    }

    /**
     * 消息界面点击某一项添加监护消息，跳转处理
     */
    public void handleSuperviseMessageClick(MessageEntity message) {
        //同意 监护请求
        if (message.msg_type == 15 && message.to_uid == BaseApplication.mQQCore.mAccountManager.getUid()
                && message.status == 0) {//没处理过
            // Same gate as handleMessageClick, but for type 15 supervise requests.
            BaseApplication.mQQCore.mMemoBoxSuperviseManager.tryAddNewSuperviseReq(message);
        }
    }

    /**
     * 接收拉消息结果，用于存储，并显示
     *
     * @param messageList   请求的消息列表
     */
    public void storeMessageFromServer(List<MessageEntity> messageList, UIMessage ui_msg) {
        LogUtils.i(LOG_TAG, "storeMessageFromServer: receive push message");
        if (!BaseApplication.mQQCore.mAccountManager.isHasLogin()) {
            //如果已经被异地登录踢出,不处理服务器返回的数据
            return;
        }

        // A null or empty batch returns before the stored maximum sequence is touched.
        if (messageList == null || messageList.size() == 0) {
            return;
        }

        Collections.sort(messageList);
        // The last element after sorting is stored as the batch's highest sequence, and
        // getMaxMessageSeq falls back on it when the in-memory list is empty.
        MemoBoxCommon.setMaxMessageSeq(messageList.get(messageList.size() - 1).msg_seq);    //本地存储防止丢消息
        for (MessageEntity message : messageList) {
            // Any exception while building the log line is printed and the message is still
            // dispatched below.
            try {
                LogUtils.i(LOG_TAG, String.format("[ReceiveMessage] message type-%d from %d req %d stime %s extra_info : %s msg_text : %s", message.msg_type, message.from_uid, message.msg_seq, TimeUtils.getDateTime(message.sent_time), message.extra_info, message.msg_text));
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (message.msg_type) {
                case 1:
                    //服务器推送弹框，前台可弹出时直接显示，否则加入队列
                    try {
                        // extra_info is read as UTF-8 JSON; any failure here is caught so the
                        // remaining messages in the batch still get handled.
                        PushDialogEntry pushDialogEntry = new Gson().fromJson(new String(message.extra_info, "utf-8"), PushDialogEntry.class);
                        // Subtype 1 is always queued; other subtypes are shown at once only when
                        // the app is in the foreground and the current activity may host a dialog.
                        if (pushDialogEntry.getSubtype() == 1) {
                            MemoBoxPushManager.getInstance().addPushDialogToQueue(pushDialogEntry);
                        } else if (AppLifecycleManager.getInstance().isRunningForeground()
                                && MemoBoxPushManager.getInstance().getAblePushCurrentRunningActivity() != null) {
                            Intent intent = new Intent(mContext, PushDialogActivity.class);
                            // NEW_TASK lets startActivity succeed when mContext is not an
                            // Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(BundleKeys.PUSH_DIALOG, pushDialogEntry);
                            mContext.startActivity(intent);
                        } else {
                            MemoBoxPushManager.getInstance().addPushDialogToQueue(pushDialogEntry);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4://对方同意添加好友
                case 3://添加好友推送
                    BaseApplication.mQQCore.mMemoBoxFriendManager.loadRemoteFriend();
                    // For types 3 and 4, an entry with the same type and sender is reset with
                    // clearStatus instead of being added again; the notification and
                    // AddFriendEvent below fire either way.
                    boolean isExist = false;
                    for (MessageEntity realmessage : mMessageList) {
                        if (realmessage.msg_type == message.msg_type && realmessage.from_uid == message.from_uid) {
                            //同一个人，同类型的,不显示插入
                            isExist = true;
                            //添加好友比较特殊，处理过后不能删除
                            realmessage.clearStatus();
                            break;
                        }
                    }
                    if (!isExist) {
                        addMessage(message);
                    }
                    String notification = message.msg_text;
                    showNotification(NotificationUtils.ADD_FRIEND_NOTIFICATION, message.msg_type, message.from_uid, message.from_nickname, notification);
                    EventBus.defaultBus().post(new AddFriendEvent());
                    break;
                case 6:
                    //查询用户信息
                    BaseApplication.mQQCore.mMemoBoxFriendManager.tryQueryUserInfo(message.from_uid);
                    break;
                case 7://应该响起而未响起
                case 12://好友未响应
                    // 只是收到这条消息是不行的，要获得详细信息，需要向服务器拉取按键记录
                    // 显示消息，加入本地，加入要显示的列表
                    // 请求按键记录
                    notification = message.msg_text;
                    showNotification(NotificationUtils.FRIEND_MISS_NOTIFICATION, message.msg_type, message.from_uid, message.from_nickname, notification);
                    BaseApplication.mQQCore.mMemoBoxFriendManager.loadRemoteRecord(message.from_uid);
                    break;
                case 10://删除好友、好友关系解除
                    //本地解除friend关系
                    BaseApplication.mQQCore.mMemoBoxFriendManager.deleteFriend(message.from_uid);
                    BaseApplication.mQQCore.mMemoBoxSuperviseManager.loadLocalSupervise();
                    BaseApplication.mQQCore.mMemoBoxFriendManager.loadRemoteFriend();
                    break;
                case 11:
                    //不用处理
                    break;
                case 15:
                    //监护模块监护请求推送
                    BaseApplication.mQQCore.mMemoBoxFriendManager.loadRemoteFriend();
                    // Goes through the two-argument addMessage so the notification shows the
                    // localized supervise-request text instead of msg_text.
                    addMessage(message, mContext.getString(R.string.text_req_add_supervise));
                    break;
                case 16:
                    //监护请求结果
                    try {
                        //拉取好友
                        BaseApplication.mQQCore.mMemoBoxFriendManager.loadRemoteFriend();
                        // The SuperviseNotifyEvent is posted for any result, but only result 1 is
                        // tracked and added to the inbox; a parse failure skips the rest of this
                        // case after the friend reload has already started.
                        MemoBox.SuperviseUserMsg from = MemoBox.SuperviseUserMsg.parseFrom(message.extra_info);
                        EventBus.defaultBus().post(new SuperviseNotifyEvent(from));
                        if (from.getSupervisedResult() == 1) {
                            //监护请求accept
                            AnaliticsEvents.trackEvent(AnaliticsEvents.SUPGSMRESULT, "Result", 0);
                            addMessage(message, mContext.getString(R.string.is_accept));
                        } else if (from.getSupervisedResult() == 0) {
                            //监护请求refuse
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    break;
                case 17://小铃铛更新, 新安排同步
                    // Type 17 acts on to_uid, whose alarms changed, while type 18 below acts on
                    // the sender.
                    handleAlarmChangedMsg(message.to_uid);
                    break;
                case 18: //安排已同步
                    handleAlarmSynced(message.from_uid, message.extra_info);
                    //更新安排下发槽位信息
                    EventBus.defaultBus().post(new AlarmNotifyEvent());
                    break;
                case 19:       //有新的反馈消息
                    handleNewReply();
                    EventBus.defaultBus().post(new FeedbackNewReplyEvent());
                    break;
                case 9:
                    //版本信息更新
                    try {
                        MemoBox.AppVersionInfo appVersionInfo = MemoBox.AppVersionInfo.parseFrom(message.extra_info);
                        // A parse failure leaves the stored version info unchanged.
                        BaseApplication.mQQCore.setAppVersionInfo(appVersionInfo);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // Unknown types are only logged and do not stop the rest of the batch.
                    LogUtils.e(LOG_TAG, "unknown message type-" + message.msg_type);
                    break;
            }
        }
    }

    private void handleNewReply() {
        // Only stores the flag; the caller posts FeedbackNewReplyEvent.
        PreferencesUtils.saveFeedbackNewReply(true);
    }

    /**
     * 添加Message,判断相同type和uid插入
     */
    private void addMessage(MessageEntity message, String notification) {
        // Same dedupe as the type 3 and 4 case, but with caller-supplied text, and it always uses
        // the add-friend notification id and posts AddFriendEvent.
        boolean isExist = false;
        for (MessageEntity realmessage : mMessageList) {
            if (realmessage.msg_type == message.msg_type && realmessage.from_uid == message.from_uid) {
                //同一个人，同类型的,不显示插入
                isExist = true;
                //添加好友比较特殊，处理过后不能删除
                realmessage.clearStatus();
                break;
            }
        }
        if (!isExist) {
            addMessage(message);
        }
        showNotification(NotificationUtils.ADD_FRIEND_NOTIFICATION, message.msg_type, message.from_uid, message.from_nickname, notification);
        EventBus.defaultBus().post(new AddFriendEvent());
    }

    /**
     * 批量增加Message
     */
    private void addMessages(Collection<MessageEntity> messages) {
        // Appends without dedupe or saving; it is used for rows loaded from the database.
        mMessageList.addAll(messages);
        EventBus.defaultBus().post(new MessageDataChangedEvent());
    }

    private void addMessage(MessageEntity message) {
        // The duplicate check depends on MessageEntity equality; a new message goes to the front
        // and is saved before listeners are told.
        if (!mMessageList.contains(message)) {
            mMessageList.add(0, message);
            message.saveToDB();
            EventBus.defaultBus().post(new MessageDataChangedEvent());
        }
    }

    private void clearMessage() {
        mMessageList.clear();
        EventBus.defaultBus().post(new MessageDataChangedEvent());
    }

    /**
     * 处理消息提醒同步，主要在同步过后，移除槽位
     */
    public void handleAlarmSynced(long from_uid, byte[] extra_info) {
        // Null or empty extra_info marks every alarm of the sender as synced; otherwise only the
        // listed devices are marked.
        if (extra_info == null || extra_info.length == 0) {
            FriendInfoEntity allFriendInfo = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(from_uid);
            if (allFriendInfo != null) {
                allFriendInfo.getAlarmManager().syncedAllAlarm();
            }
            return;
        }
        MemoBox.AlarmSyncedMsg alarmSyncedMsg;
        try {
            alarmSyncedMsg = MemoBox.AlarmSyncedMsg.parseFrom(extra_info);
            List<String> deviceIDList = new ArrayList<>();
            for (int i = 0; i < alarmSyncedMsg.getMemoBoxIdList().size(); i++) {
                // Each memo box id is converted from its raw bytes into a device id string.
                deviceIDList.add(MemoDeviceUtils.convertToDiviceId(alarmSyncedMsg.getMemoBoxIdList().get(i).toByteArray()));
            }
            FriendInfoEntity friendInfo = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(from_uid);
            if (friendInfo != null) {
                friendInfo.getAlarmManager().syncedAlarm(deviceIDList);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理设备变化会接收到的消息
     */
    void handleAlarmChangedMsg(long to_uid) {

        // A change to the user's own alarms reloads them all from the server; for a friend, the
        // settings download passes the friend's current alarm version, and senders who are not
        // known friends are ignored.
        if (to_uid == BaseApplication.mQQCore.mAccountManager.getUid()) {
            //自己,【设备和用户本身绑定关系，而不是安排监听到】
            // 全部重新更新
            BaseApplication.mQQCore.mMemoBoxAlarmManager.loadRemote();
        } else {
            //好友
            FriendInfoEntity friendInfo = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(to_uid);
            if (friendInfo != null) {
                int version = friendInfo.getAlarmManager().getVersion();
                BaseApplication.mQQCore.mBusinessManager.downloadMemoSetting(BaseApplication.mQQCore.mAccountManager.getSign(), friendInfo.uid, version);
            }
        }
    }

    public void loadLocal() {
        // The event posted here empties listeners' views before the database rows are added back.
        clearMessage();
        //从数据库中加载信息
        List<MessageEntity> messageList = BaseApplication.mQQCore.mDBDataController.getMessageList();
        addMessages(messageList);
        //for debug
        for (int i = 0; i < messageList.size(); i++) {
            MessageEntity msg = messageList.get(i);
            LogUtils.d(LOG_TAG, String.format("[LoadMessage] type-%d from %s %d req %d stime %s",
                    msg.msg_type, "" + msg.from_accountid, msg.from_uid, msg.msg_seq, TimeUtils.getDateTime(msg.sent_time)));
        }
    }

    public void loadRemote() {
        long max_seq = getMaxMessageSeq();
        LogUtils.i(LOG_TAG, String.format("loadRemote: from msg_seq %d", max_seq));
        BaseApplication.mQQCore.mBusinessManager.getMessageList(max_seq);
    }

    @SuppressWarnings("ResourceType")
    public void showNotification(int notificationId, int type, long uid, String notificationName, String message) {
        LogUtils.i(LOG_TAG, "showNotification: " + message);
        Intent newIntent = MemoSDK.getInstance().getMainIntent(mContext);
        newIntent.setAction(IntentAction.NOTIFICATION.MESSAGE_NOTIFICATION_ACTION);
        // SINGLE_TOP with CLEAR_TOP makes tapping the notification reuse an existing main activity
        // instead of stacking a new one.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra(BundleKeys.MSGTYPE, type);
        newIntent.putExtra(BundleKeys.UID, uid);
        NotificationUtils.doShowAlertNotification(notificationId, newIntent, this.getClass().getSimpleName().hashCode(), notificationName, message);
    }

    /**
     * True for types 7 and 12, the two whose handling in storeMessageFromServer loads the sender's
     * remote record.
     */
    public static boolean isRecordMessage(int msgtype) {
        return msgtype == 7
                || msgtype == 12;
    }
}
