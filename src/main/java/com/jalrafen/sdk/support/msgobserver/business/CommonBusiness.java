/*
 * Builds, sends and answers the protobuf requests behind accounts, friends, messages, MemoBox
 * devices, reminders, marketing, VoIP calls and payments over TCP. Sender methods serialize a
 * request builder, wrap it with initMsg into a SendMsg whose JalrafenMessage head carries uid, app
 * id, device MD5, trace sequence and command, and pass it to send. send drops a request when there
 * is no auto-login token, the app is in the background and the command is not special, or when the
 * same command is still awaiting a reply. Replies enter onResp, which clears that in-flight mark,
 * parses the body and lets handleMessageBefore act on session-wide result codes. It then
 * dispatches on the command code to a handler, which stores data through the
 * BaseApplication.mQQCore managers or fills the UIMessage, and ends with notifyUI. Attributes
 * attached to a SendMsg when it is built (uid, device, user, friend, record list, class name) are
 * read back by the matching handler.
 */
package com.jalrafen.sdk.support.msgobserver.business;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.jalrafen.protocol.base.JalrafenMessage;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.protocol.base.JalrafenMessageHead;
import com.jalrafen.protocol.memobox.Account;
import com.jalrafen.protocol.memobox.Marketing;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.protocol.memobox.Payment;
import com.jalrafen.protocol.memobox.Resource;
import com.jalrafen.protocol.memobox.StatsReport;
import com.jalrafen.protocol.memobox.Voip;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.aidl.RevMsg;
import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.memobox.MemoBoxPushManager;
import com.jalrafen.sdk.memobox.bledevice.entities.UploadDevStatusEntry;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHelper;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.GSMInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MessageEntity;
import com.jalrafen.sdk.support.data.db.struct.RefillReminderEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.data.push.PushJsonDataInfo;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.LoginEvent;
import com.jalrafen.sdk.support.eventbus.event.OnUserVerifingEvent;
import com.jalrafen.sdk.support.eventbus.event.UserVerifyEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.support.net.tcp.TcpSender;
import com.jalrafen.sdk.support.net.tcp.socket.engine.SocketErrorConstant;
import com.jalrafen.sdk.support.net.tcp.socket.engine.TcpSocketSender;
import com.jalrafen.sdk.support.service.AlarmService;
import com.jalrafen.sdk.ui.common.DialogActivity;
import com.jalrafen.sdk.utils.common.lang.GMTime;
import com.jalrafen.sdk.utils.common.os.EMUIUtils;
import com.jalrafen.sdk.utils.common.os.MIUIUtils;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;
import com.jalrafen.sdk.utils.tools.GsonUtils;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.HashUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Hex;

/**
 * Inherits mContext, notifyUI and the reply plumbing from BaseBusiness. Per-command in-flight
 * flags and the logout mark live on the instance, while the sequence counter is static and
 * therefore shared by every instance.
 */
public class CommonBusiness extends BaseBusiness {

    private static final String LOG_TAG = CommonBusiness.class.getSimpleName();
    /**
     * Source of app sequence numbers. Each constructor reseeds it to the current epoch second, and
     * newSendMsg takes the next value, so an instance built at second 1,000 numbers its first
     * message 1,001. Building a second instance reseeds the counter that all instances share.
     */
    private static AtomicInteger mSeq = new AtomicInteger();
    /**
     * Maps a command code to true while a request for it is awaiting a reply. send sets the entry,
     * onResp sets it back to false when any reply or failure for that command arrives, and the
     * whole map is cleared on a reply with neither message or on a forced-logout code. It is a
     * plain HashMap with no locking.
     */
    private Map<Integer, Boolean> mOngoingCmd = new HashMap<Integer, Boolean>();
    /**
     * Set by handleMessageBefore on the forced-logout result codes and cleared by any other
     * non-timeout reply. newHelloMsg and getMessageList refuse to build a request while it is
     * true.
     */
    public boolean mIsLogout = false;

    public CommonBusiness(Context ctx) {
        super(ctx);
        // Seconds since the epoch fit in an int, so the cast keeps the value intact and later
        // sequences count up from it.
        mSeq.set((int) (System.currentTimeMillis() / 1000));
    }

    /**
     * Entry point for every reply. code is the transport result, sendMsg the request the reply is
     * matched to (null for server pushes), and revMsg the received packet (null when nothing
     * arrived, e.g. on timeout). When revMsg is null the transport code stands in as the result
     * code and cmsgRsp stays null, so handlers must cope with a missing body.
     */
    @Override
    public void onResp(int code, SendMsg sendMsg, RevMsg revMsg) {
        JalrafenMessage cmsgRsp = null;
        UIMessage uiMessage = new UIMessage();

        if (revMsg == null) {
            uiMessage.code = code;
            if (sendMsg == null) {
                // With neither message there is no command to key on, so every in-flight flag is
                // dropped. That unblocks all commands, and nothing is forwarded to the UI.
                mOngoingCmd.clear();
                LogUtils.d(LOG_TAG, "onResp: sendMsg and recvMsg are null");
                return;
            }
            uiMessage.mCmdCode = sendMsg.getServiceCmdCode();
            // The flag is cleared on failure too, which lets the caller retry the same command
            // straight away.
            mOngoingCmd.put(uiMessage.mCmdCode, false);
            LogUtils.d(LOG_TAG, String.format("onResp: receive null message, cmd:%d code %d", uiMessage.mCmdCode, code));
        } else {
            uiMessage.mCmdCode = revMsg.getServiceCmdCode();
            // Once a reply exists, the server's result code replaces the transport code for every
            // later check.
            uiMessage.code = revMsg.getResultCode();
            mOngoingCmd.put(uiMessage.mCmdCode, false);
            LogUtils.i(LOG_TAG, "onResp", "code:" + code + ",cmd:" + revMsg.getServiceCmdCode()
                    + ",seq:" + revMsg.getAppSeq() + ",ret:" + revMsg.getResultCode()
                    + ",sendMsg:" + sendMsg);
            cmsgRsp = new JalrafenMessage();
            // A body that fails to parse returns before notifyUI, so the UI hears nothing, though
            // the command's in-flight flag has already been cleared above.
            if (!cmsgRsp.parseFrom(revMsg.getHead(), revMsg.getWupBuffer())) {
                LogUtils.d(LOG_TAG, "onResp: parse revmsg err");
                return;
            }
        }

        // A true result from handleMessageBefore (unmatched reply or forced logout) skips both the
        // handler and notifyUI.
        if (this.handleMessageBefore(code, uiMessage, sendMsg)) {
            LogUtils.d(LOG_TAG, "onResp: handleMessageBefore return:true");
            return;
        }

        // Handlers pair with the sender methods that use the same command code: sendLogin sends 2,
        // the register methods 16 and sendLoginBySDK 20000, and all three land in handleLoginRsp.
        // Commands without a case, such as 8, 9, 12, 15 or 18, are only logged but still reach
        // notifyUI with their bare result code.
        switch (uiMessage.mCmdCode) {
            //登录、注册
            case 2:
            case 16:
            case 20000:
                handleLoginRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 3:
                this.handleVerifyRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 4:
                handleChangeUserPasswordRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 5:
                handleSetUserInfoRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 6:
                // The parsed user becomes the UI payload. It is null when the query failed.
                uiMessage.obj = handleQueryUserInfoRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 17:
                handleGetCaptchaRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 100:
                handleGetFriendListRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 101:
            case 200:
                handleAddFriendRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 102:
                handleDelFriendRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 110:
                // The payload is the number of messages received, 0 when the reply failed or held
                // none.
                int getMsgCount = handleGetMessageListRsp(sendMsg, uiMessage.code, cmsgRsp);
                uiMessage.obj = getMsgCount;
                break;
            case 120:
                handlePairMemoBoxRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 121:
                handleUnPairMemoBoxRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 103:
                handleSetFriendInfoRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 122:
                handleUploadMemoboxSettingRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 123:
                LogUtils.d(LOG_TAG, "case JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_MEMOBOX_SETTING");
                handleDownloadMemoBoxSettingRsp(sendMsg, uiMessage.code, cmsgRsp);
                break;
            case 141:
                handleDownloadRecordRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 126:
                handleUpdateMemoBoxRomRsp(sendMsg, uiMessage.code, cmsgRsp, uiMessage);
                break;
            case 140:
                handleUploadMemoBoxRecordLogRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 113:
                // Pushed messages carry command 113 and have no matching request;
                // handleMessageBefore lets them through with a null sendMsg.
                handleMessagePush(sendMsg, uiMessage, cmsgRsp);
                break;
            case 143:
                handleDownloadRefillReminderRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 142:
                handleUploadRefillReminderRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 13:
                handleNewAppVersionRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 14:
                handleSendRedeemEmailRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 166:
                handleVerifyRedeemInviteCodeRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 165:
                handleGetRedeemAndCouponRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 167:
                handleRedeemCouponCodeRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 181:
                // Call messages with command 181 are the other kind handleMessageBefore lets
                // through without a request.
                handleCallFriendMsg(sendMsg, uiMessage, cmsgRsp);
                break;
            case 164:
                handleWebDownloadResourceRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 11:
                handleGetUserConfigDataRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 201:
            	handleSuperviseMemoBoxRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 127:
            	handleQueryMemoBoxRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 202:
            	handleQuerySimRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 220:
            	handleCreateOrderRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 221:
            	handleQueryOrderRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            case 222:
            	handlePrepayOrderRsp(sendMsg, uiMessage, cmsgRsp);
                break;
            default:
                LogUtils.i(LOG_TAG, String.format("onResp: switch unhandler command: %d", uiMessage.mCmdCode));
                break;
        }

        // Every reply that parsed and passed handleMessageBefore reaches the observers here,
        // whatever its handler did with it, using the transport code together with the filled
        // UIMessage.
        notifyUI(code, uiMessage);
    }
    
    /**
     * On success the raw GetNewAppVersionRsp body becomes the UI payload. On failure the payload
     * stays null and only the result code reaches the UI.
     */
    private void handleNewAppVersionRsp(SendMsg sendMsg, UIMessage uiMessage,JalrafenMessage cmsgRsp ) {
        if (uiMessage.code == 0 && sendMsg != null) {
        	MemoBox.GetNewAppVersionRsp rsp = (MemoBox.GetNewAppVersionRsp) cmsgRsp.getBodyObj();
        	uiMessage.obj = rsp;
        }
	}
    
    /**
     * Converts the returned GSM info into a GSMInfoEntity payload. It also copies back the class
     * name that prepayOrderReq attached, so observers can match the reply to the caller that
     * asked.
     */
    private void handlePrepayOrderRsp(SendMsg sendMsg, UIMessage uiMessage,
			JalrafenMessage cmsgRsp) {
    	 if (uiMessage.code == 0 &&  sendMsg != null) {
    		 Payment.PrepayOrderRsp rsp = (Payment.PrepayOrderRsp)cmsgRsp.getBodyObj();  
    		 GSMInfoEntity entity = new GSMInfoEntity();
    		 entity.parseFrom(rsp.getGsmInfo());
    		 uiMessage.obj = entity; 
    		 uiMessage.className = (String) sendMsg.getAttribute(BundleKeys.CLASS_NAME);
         }
	}
    
    /**
     * Hands the QueryOrderRsp body to the UI unchanged on success.
     */
    private void handleQueryOrderRsp(SendMsg sendMsg, UIMessage uiMessage,
			JalrafenMessage cmsgRsp) {
    	 if (uiMessage.code == 0 &&  sendMsg != null) {
    		 uiMessage.obj = cmsgRsp.getBodyObj();
         }
	}
    
    /**
     * Hands the CreateOrderRsp body to the UI unchanged on success.
     */
    private void handleCreateOrderRsp(SendMsg sendMsg, UIMessage uiMessage,
			JalrafenMessage cmsgRsp) {
    	if (uiMessage.code == 0 &&  sendMsg != null) {
   		 	uiMessage.obj = cmsgRsp.getBodyObj();
        }
	}
    
    /**
     * The class name stored by querySimReq is copied before the success check, so failed replies
     * carry it back to observers too. Only a success adds the GSMInfoEntity built from the SIM
     * info.
     */
    private void handleQuerySimRsp(SendMsg sendMsg, UIMessage uiMessage,
			JalrafenMessage cmsgRsp) {
        uiMessage.className = (String) sendMsg.getAttribute(BundleKeys.CLASS_NAME);
        if (uiMessage.code == 0 &&  sendMsg != null) {
        	MemoBox.QuerySimRsp rsp = (MemoBox.QuerySimRsp)cmsgRsp.getBodyObj();  
        	GSMInfoEntity entity = new GSMInfoEntity();
        	entity.parseFrom(rsp.getSimInfo());
        	uiMessage.obj = entity;   
        }
	}
    
    /**
     * fetchBoxFrom drops settings whose box id is not exactly 6 bytes, so the payload list may be
     * shorter than the server's list, and it is empty rather than null when nothing qualifies.
     */
    private void handleQueryMemoBoxRsp(SendMsg msg, UIMessage uiMessage, JalrafenMessage cmsgRsp) {
    	if (uiMessage.code == 0 &&  msg != null) {
    		MemoBox.QueryMemoBoxRsp rsp = (MemoBox.QueryMemoBoxRsp)cmsgRsp.getBodyObj();  
    		List<MemoBoxDeviceEntity> listEntity = fetchBoxFrom(rsp.getMemoBoxListList());
    		uiMessage.obj = listEntity;   
         }
	}
    
    /**
     * Builds a SuperviseMemoBoxEntity whose id is the serial number that sendSuperviseMemoBox or
     * sendSuperviseMemoBoxReset attached. It copies the box id bytes, status and accept window
     * from the reply and stamps the creation time in GMTime seconds.
     */
    private void handleSuperviseMemoBoxRsp(SendMsg msg, UIMessage uiMessage, JalrafenMessage cmsgRsp) {
    	if (uiMessage.code == 0 &&  msg != null) {
    		MemoBox.SuperviseMemoBoxRsp rsp = (MemoBox.SuperviseMemoBoxRsp)cmsgRsp.getBodyObj();  
    		SuperviseMemoBoxEntity entity = new SuperviseMemoBoxEntity();
    		entity.setID((String) msg.getAttribute(BundleKeys.SERIAL_NUM));
    		entity.boxID = rsp.getMemoBoxSetting().getMemoBoxId().toByteArray();
    		entity.supervisedStatus = rsp.getMemoboxSupervisedStatus();
    		entity.waitingTime = rsp.getAcceptTimeWindow();
    		entity.creatTime = GMTime.now().toTimeSeconds();
    		MemoBox.FriendInfo supervisedUser = rsp.getSupervisedUser();
    		if (supervisedUser != null) {
    			FriendInfoEntity infoEntity = new FriendInfoEntity();
    			infoEntity.parseFrom(supervisedUser);
    			// Only the uid of the supervised user is kept; the rest of the parsed
    			// FriendInfoEntity is discarded.
    			entity.uid = infoEntity.uid;
    		}
    		uiMessage.obj = entity;
    		LogUtils.e(LOG_TAG, rsp.toString()+"请求成功:"+entity.toString());
         }
	}

	/**
	 * Decides whether a reply stops here (true) or goes on to its handler (false). It stops
	 * replies with no request unless they are pushes (113) or calls (181). Timeouts go on with no
	 * session checks, and any other reply updates session state before the result code is
	 * examined.
	 */
	private boolean handleMessageBefore(int runCode, UIMessage uiMessage, SendMsg send) {
        if (send == null
                && uiMessage.mCmdCode != 113
                && uiMessage.mCmdCode != 181) {
            LogUtils.i(LOG_TAG, "handleMessageBefore", "true,send =" + send
                    + ",uiMessage.mCmdCode="+uiMessage.mCmdCode );
            return true;
        }
        // Timeout and socket errors carry no verdict from the server, so login state, mIsLogout
        // and the logout codes are left alone.
        if (this.isTimeout(runCode)) {
            return false;
        }
        if(!BaseApplication.mQQCore.mAccountManager.isHasLogin()){
        	// A successful reply while the account manager reports no login is taken as proof that
        	// the stored signature still works.
        	if(uiMessage.code == 0){
        		BaseApplication.mQQCore.mAccountManager.onVerifySuccess();
        	}
        }
        // Any real server reply resets the logout mark first; the forced-logout codes below set it
        // again.
        mIsLogout = false;
        switch (uiMessage.code) {
            // For result codes 7, 26, 27 and 28 the session is torn down: a failed UserVerifyEvent
            // is posted, the logout mark is set, every in-flight flag is cleared and fireLogout
            // gets the code. Returning true keeps the reply from its handler and from notifyUI.
            case 7:
            case 26:
            case 27:
            case 28:
                EventBus.netBus().post(new UserVerifyEvent(UserVerifyEvent.RESULT_CODE_FAILURE));
                mIsLogout = true;
                mOngoingCmd.clear();
                BaseApplication.mQQCore.mAccountManager.fireLogout(uiMessage.code);
                break;
            case 22:
                // Codes 22 and 23 show a cancelable dialog titled with the RetCodes text, but the
                // reply still goes on to its handler and notifyUI.
                startDialogActivity(22, true);
                return false;
            case 23:
                startDialogActivity(23, true);
                return false;
            default:
                return false;
        }
        return true;
    }

    /**
     * Shows DialogActivity only when the app is in the foreground; otherwise the call does
     * nothing. The start is posted to the UI thread. FLAG_ACTIVITY_NEW_TASK lets startActivity run
     * from a non-Activity context. The cancelable choice travels as the string "cancelable" or
     * "discancelable", not as a boolean.
     */
    private void startDialogActivity(final int code, final boolean cancelable) {
        if (AppInfoUtils.isAppRunningForeground(mContext)) {
            HandlerUtils.runUITask(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mContext, DialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(BundleKeys.DIALOG_TITLE, RetCodes.getRetString(code));
                    intent.putExtra(BundleKeys.DIALOG_CANCELABLE_FLAG,
                            cancelable ? "cancelable" : "discancelable");
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Names CommonsObserver as the observer type for this class's replies.
     */
    @Override
    public Class<? extends SUIObserver> getUIResponseClass() {
        return CommonsObserver.class;
    }

    /**
     * Builds, but does not send, a command-110 GetMsgReq for the current account. It returns null
     * while the account is marked logged out or has uid 0, so callers must check before sending.
     * As a side effect it first starts an upload of any locally pending box records.
     */
    public SendMsg newHelloMsg() {
        SendMsg msg = null;
        if (mIsLogout) {
            LogUtils.d(LOG_TAG, "newHelloMsg: account has unregister! shouldn't send");
        } else if (BaseApplication.mQQCore.mAccountManager.getUid() == 0) {
            LogUtils.d(LOG_TAG, "newHelloMsg: uid==0! shouldn't send");
        } else {
            //本地有新记录时先上传
            if (BaseApplication.mQQCore.mMemoBoxRecordManager.isHashNewRecord()) {
                // The record resend is started before the hello request is built, so it is queued
                // ahead of it.
                BaseApplication.mQQCore.mMemoBoxRecordManager.resendRecordToServer();
            }

            MemoBox.GetMsgReq.Builder reqBuilder = MemoBox.GetMsgReq.newBuilder();
            reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
            // The highest message sequence stored locally goes out as max_msg_seq;
            // handleGetMessageListRsp stores whatever the server returns for it.
            long seq = BaseApplication.mQQCore.mMemoBoxMessageManager.getMaxMessageSeq();
            LogUtils.i(LOG_TAG, String.format("newHelloMsg: local msg_seq %d", seq));
            reqBuilder.setMaxMsgSeq(seq);
            byte[] data = reqBuilder.build().toByteArray(); 
            msg = initMsg(110, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        }
        return msg;
    }

    /**
     * Each message takes the next value of the shared counter. newJalrafenMessage copies it into
     * the head as the trace id, and onResp logs it back from the reply as the app sequence.
     */
    public SendMsg newSendMsg(int command) {
        SendMsg msg = new SendMsg();
        msg.setAppId(SDKSetting.APPID);
        msg.setAppSeq(mSeq.incrementAndGet());
        msg.setServiceCmdCode(command);
        return msg;
    }

    /**
     * A subcommand of -1 means none, because the overload below only writes positive values into
     * the head.
     */
    public SendMsg initMsg(int command, long uid, byte[] data) {
        return initMsg(command, uid, data, (short)-1);
    }

    /**
     * The head is built from the SendMsg first, then patched with the subcommand, then serialized
     * into the wup buffer, so anything that changes the head must happen before toBytes. The
     * timeout is set to the default here; callers such as sendGetCaptcha raise it afterwards.
     */
    public SendMsg initMsg(int command, long uid, byte[] data,short subcommand) {
        SendMsg msg = newSendMsg(command);
        JalrafenMessage cmsg = newJalrafenMessage(msg, uid, data);
        if(subcommand >0){
        	cmsg.getHead().setSubCmd(subcommand);
        }
        msg.setTimeout(TcpSocketSender.MSG_TIMEOUT);
        try {
            msg.putWupBuffer(cmsg.toBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Joins two already-encoded frames into olddata's buffer so both travel in one TCP send. For
     * example, a 120-byte and an 80-byte frame give a 200-byte buffer. Only olddata's command,
     * sequence, timeout and attributes stay, so in-flight tracking and reply routing follow the
     * first command. If anything throws, such as a null buffer, the error is printed and olddata
     * is returned with its original buffer.
     */
    public SendMsg appendData(SendMsg olddata, SendMsg addData) {
        try {
            byte[] data1 = olddata.getWupBuffer();
            byte[] data2 = addData.getWupBuffer();
            byte[] target = new byte[data1.length + data2.length];
            System.arraycopy(data1, 0, target, 0, data1.length);
            System.arraycopy(data2, 0, target, data1.length, data2.length);
            olddata.putWupBuffer(target);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return olddata;
    }

    /**
     * Builds the frame head from the SendMsg: uid, app id, MD5 of mDeviceId, trace id from the app
     * sequence and the command.
     */
    public JalrafenMessage newJalrafenMessage(SendMsg msg, long uid, byte[] data) {
        JalrafenMessageHead head = new JalrafenMessageHead();
        head.setUID(uid);
        head.setAPPID(msg.getAppId());
        head.setDeviceMD5(MD5Generator.getMD5(BaseApplication.mQQCore.mDeviceId.getBytes()));
        head.setTraceID(msg.getAppSeq());
        // The command is cast to short, so codes up to 32767 pass through unchanged; 20000 for SDK
        // login fits.
        head.setCommand((short) msg.getServiceCmdCode());
        // The package length counts the head, the body and two more bytes; a 40-byte body gives
        // getHeadLen() + 42.
        head.setPkgLen(JalrafenMessageHead.getHeadLen() + data.length + 2);
        return new JalrafenMessage(head, data);
    }

    /**
     * Shortcut that addresses the message to uid 0.
     */
    public MemoBox.SendMsgReq.Builder newSendMsgReq(int msgType) {
        return newSendMsgReq(msgType, 0);
    }

    /**
     * Returns a SendMsgReq builder holding one MsgInfo from the current uid, with push requested.
     * Sent time and message sequence come from the same clock reading: at 90,500 ms the sequence
     * is 90,500 and the sent time 90 seconds. msgType must be a defined emMsgType number, because
     * protobuf's valueOf(int) gives null for unknown numbers and the setter then throws
     * NullPointerException.
     */
    public MemoBox.SendMsgReq.Builder newSendMsgReq(int msgType, long toUid) {
        long curTime = System.currentTimeMillis();
        MemoBox.MsgInfo.Builder msginfoBuilder = MemoBox.MsgInfo.newBuilder();
        msginfoBuilder.setMsgType(MemoBox.emMsgType.valueOf(msgType));
        msginfoBuilder.setFromUid(BaseApplication.mQQCore.mAccountManager.getUid());
        msginfoBuilder.setSentTime((int) (curTime / 1000));
        msginfoBuilder.setToUid(toUid);
        msginfoBuilder.setMsgSeq(curTime);

        MemoBox.SendMsgReq.Builder reqBuilder = MemoBox.SendMsgReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setNeedPush(true);
        reqBuilder.addMsgList(msginfoBuilder);
        return reqBuilder;
    }

    public SendMsg send(int command, long uid, byte[] data) {
    	LogUtils.d(LOG_TAG, "ggz+send(int command:"+command+", long uid:"+uid+", byte[] data) {");
        // The request is built before the gate below, so the SendMsg is returned whether or not it
        // was sent; sendVerify, downloadMemoSetting, uploadBoxAlarm and downloadRecordLog add
        // attributes to it after this returns.
        SendMsg msg = initMsg(command, uid, data);
        // 有自动登录凭据、应用在前台或特殊命令时才发送
         if (!BaseApplication.mQQCore.mAccountManager.hasAutoLoginToken() &&
                !AppInfoUtils.isAppRunningForeground(mContext)
                && !JalrafenMessageCommon.isSpecialCmd(command)) {
            LogUtils.i(LOG_TAG, "send: account has unregister! shouldn't send");
        } else {
            // Drops a second request for a command that is still awaiting its reply, unless the
            // command is special. For example, two getFriendList calls before the first reply send
            // only one request. A dropped request is only logged and never reaches notifyUI.
            Boolean ongoing = mOngoingCmd.get(command);
            if (ongoing != null && ongoing == true && !JalrafenMessageCommon.isSpecialCmd(command)) {
                LogUtils.d(LOG_TAG, "send: cmd " + command + " is ongoing, please wait");
            } else {
                // The flag is set before handing off to TcpSender so the command counts as busy at
                // once; onResp clears it when the reply or failure arrives.
                mOngoingCmd.put(command, true); // 设置该命令繁忙状态
                TcpSender.sendToTcp(msg);
            }
        }
        return msg;
    }

    /**
     * Sends a prebuilt SendMsg under the same two rules as the overload above. Most senders use it
     * after initMsg so they can attach attributes or change the timeout first.
     */
    @Override
    public void send(SendMsg msg) {

    	LogUtils.d(LOG_TAG, "ggz+send(SendMsg sendMsg) {sendMsg.getServiceCmdCode():"+msg.getServiceCmdCode());

        int command = msg.getServiceCmdCode();
        // Requests go out whenever the app is in the foreground, an auto-login token exists or the
        // command is special; they are dropped only when all three fail.
        if (!BaseApplication.mQQCore.mAccountManager.hasAutoLoginToken()  &&
                !AppInfoUtils.isAppRunningForeground(mContext)
                && !JalrafenMessageCommon.isSpecialCmd(command)) {
            LogUtils.i(LOG_TAG, "send: account has unregister! shouldn't send");
        } else {
            Boolean ongoing = mOngoingCmd.get(command);
            // Same in-flight check as the other overload; special commands bypass it.
            if (ongoing != null && ongoing == true && !JalrafenMessageCommon.isSpecialCmd(command)) {
                LogUtils.d(LOG_TAG, "send: cmd " + command + " is ongoing, please wait");
            } else {
                mOngoingCmd.put(command, true); // 设置该命令繁忙状态
                TcpSender.sendToTcp(msg);
            }
        }
    }

    /**
     * Returns the 16-byte MD5 of the password with a fixed suffix appended, encoded with the
     * platform default charset, or null if no MD5 provider exists. Login, reset, change and verify
     * all use this function, so each turns a given password into the same digest. A null password
     * is concatenated as the text "null".
     */
    private byte[] calcPasswordMd5(String applicantPsw) {
        MessageDigest messageDigest;
        byte[] mDigestPsw = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update((applicantPsw + "@tinilogics").getBytes());
            mDigestPsw = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return mDigestPsw;
    }

    /**
     * Registration uses the login path under command 16; the email is the login id and there is no
     * captcha.
     */
    public void sendRegisterByEmail(String email, String pwd, String nickName) {
        sendLogin(16, Account.emLoginType.LT_EMAIL,
                email, pwd, nickName, null, null);
    }

    /**
     * Phone registration also sends the captcha the user received.
     */
    public void sendRegisterByPhone(String tel, String pwd, String nickName, String code) {
        sendLogin(16, Account.emLoginType.LT_PHONE,
                tel, pwd, nickName, code, null);
    }

    /**
     * Sent with uid 0 in the head because no account is signed in yet, and with a timeout 10000
     * above the default.
     */
    public void sendGetCaptcha(String tel, Account.emCaptchaType captchaType) {
        Account.GetCaptchaReq.Builder reqBuilder = Account.GetCaptchaReq.newBuilder();
        reqBuilder.setTel(tel);
        reqBuilder.setReqType(captchaType);
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(17, 0, data);
        msg.setTimeout(TcpSocketSender.MSG_TIMEOUT + 10000);
        send(msg);
    }

    /**
     * Plain login under command 2, without nickname, captcha or SDK app id.
     */
    public void sendLogin(Account.emLoginType loginType, String tel, String pwd) {
        sendLogin(2, loginType, tel, pwd, null, null,null);
    }
    
    /**
     * SDK login under command 20000; the non-empty sdkAppid is what selects the raw-password
     * branch in sendLogin.
     */
    public void sendLoginBySDK(String sdkAppid, String account, String pwd) {
    	sendLogin(20000, Account.emLoginType.LT_SDK, account, pwd, null, null,sdkAppid);
    }

     /**
      * Does nothing when loginid is empty. Otherwise it builds a LoginReq carrying language,
      * device token and type, device model and either the raw or hashed password. It sends it with
      * uid 0 in the head, the login type number as subcommand and a timeout 10000 above the
      * default.
      */
     private void sendLogin(int command, Account.emLoginType type, String loginid, String password,
            String nickName, String captcha,String sdkAppid) {
        if ( !StringUtils.isEmpty(loginid)) {
            int country  = 0;
            String language =  Locale.getDefault().getDisplayLanguage();
            // getDisplayLanguage is rendered in the default locale, so a phone set to Chinese
            // reports "中文" and gets language 1, while one set to English reports "English" and
            // keeps 0.
            if(language.equals("中文")){
            	country = 1;
            }
            LogUtils.i(LOG_TAG, "sendLogin: " + loginid+" lang:"+language);
            byte[] pwdMD5  = calcPasswordMd5(password);
            Account.LoginReq.Builder loginReqBuilder = Account.LoginReq.newBuilder();
            // The device token from HashUtils is only a default; the branches below may replace it
            // with a push token.
            loginReqBuilder.setDeviceToken(HashUtils.getDeviceTokenBytes(BaseApplication.getContext()));
            loginReqBuilder.setLogintype(type);
            loginReqBuilder.setLoginid(loginid);


            if (!TextUtils.isEmpty(nickName)) {
                loginReqBuilder.setNickName(nickName);
            }

            if (!TextUtils.isEmpty(captcha)) {
                loginReqBuilder.setCaptcha(captcha);
            }

            if(!TextUtils.isEmpty(sdkAppid)){
            	//SDK登录
            	loginReqBuilder.setSdkAppid(sdkAppid);
            	String pkgName = BaseApplication.getContext().getPackageName();
            	// For the "sdkdemo" app id, packages named com.jalrafen.memosdk_demo or starting
            	// with com.jalrafen.project or com.jalrafen.memohealth report the fixed bundle id
            	// com.jalrafen.MemoSDKDemo. For example, com.jalrafen.project.test is sent as
            	// com.jalrafen.MemoSDKDemo, and any other package is sent as it is.
            	if("sdkdemo".equals(sdkAppid) && (pkgName.startsWith("com.jalrafen.project") || pkgName.startsWith("com.jalrafen.memohealth") || "com.jalrafen.memosdk_demo".equals(pkgName))){
            		pkgName = "com.jalrafen.MemoSDKDemo";
            	}
            	loginReqBuilder.setAppBundleid(pkgName);
            	// SDK logins send the password bytes as typed, while the branch below sends the
            	// salted digest; if that digest is null the password field is left unset.
            	loginReqBuilder.setPassword(ByteString.copyFrom(password.getBytes()));
            }else if(pwdMD5 != null){
          	  loginReqBuilder.setPassword(ByteString.copyFrom(pwdMD5));
            }
            loginReqBuilder.setLang(Account.emUserLanguageType.valueOf(country));
            loginReqBuilder.setDevType(Account.emDeviceType.DT_ANDROID);
            // The device type depends on the build flag and the push channel found. With
            // IS_CHINA_VERSION it follows the ROM checks MIUIUtils.isMIUI and EMUIUtils.isEMUI;
            // without it, an FCM token from the inner proxy is used if present. In most branches
            // an OnUserVerifingEvent is posted.
            if (SDKSetting.IS_CHINA_VERSION) {
                if (MIUIUtils.isMIUI()) {
                	loginReqBuilder.setDevType(Account.emDeviceType.DT_ANDROID_XIAOMI);
                    EventBus.defaultBus().post(new OnUserVerifingEvent());
                    LogUtils.i(LOG_TAG, "login, xiaomi phone set deviceToken = " + loginReqBuilder.getDeviceToken());
                } else if (EMUIUtils.isEMUI()) {
                	loginReqBuilder.setDevType(Account.emDeviceType.DT_ANDROID_HUAWEI);
                    String token = "";
                    // The in-memory EMUIUtils.token is preferred; the stored token from
                    // PreferencesUtils is the fallback.
                    if (StringUtils.isEmpty(EMUIUtils.token)) {
                        token = PreferencesUtils.getHWToken();
                    } else {
                        token = EMUIUtils.token;
                    }
                    if (!StringUtils.isEmpty(token)) {
                    	loginReqBuilder.setDeviceToken(ByteString.copyFrom(token.getBytes()));
                        LogUtils.i(LOG_TAG, "login, huawei phone set deviceToken = " + token);
                    } else {
                        // Without any token the default device token is kept and
                        // EMUIUtils.isNeedToVerify is set; no OnUserVerifingEvent is posted in
                        // this branch.
                        EMUIUtils.isNeedToVerify = true;
                    }
                } else {
                    EventBus.defaultBus().post(new OnUserVerifingEvent());
                }
            } else {
                // A missing proxy or empty token falls back to the plain Android device type and
                // the HashUtils token.
                InnerProxy.IFCMProxy fcmProxy = BaseApplication.app.getInnerProxy().getFcmProxy();
                if (null != fcmProxy && !StringUtils.isEmpty(fcmProxy.getToken())) {
                	loginReqBuilder.setDevType(Account.emDeviceType.DT_ANDROID_GOOGLE);
                	loginReqBuilder.setDeviceToken(ByteString.copyFrom(fcmProxy.getToken().getBytes()));
                } else {
                	loginReqBuilder.setDevType(Account.emDeviceType.DT_ANDROID);
                    EventBus.defaultBus().post(new OnUserVerifingEvent());
                }
            }
            loginReqBuilder.setDeviceModel(Build.MODEL);
            byte[] data = loginReqBuilder.build().toByteArray();
            SendMsg msg = initMsg(command, 0, data,(short)type.getNumber());
            msg.setTimeout(TcpSocketSender.MSG_TIMEOUT + 10000);
            send(msg);
        }
    }

    /**
     * Sends a command-3 signature check with the same device token choice as sendLogin, but with
     * plain ints for the device type. 3 is the default, 5 goes with the MIUIUtils branch, 6 with
     * the EMUIUtils branch and 7 with an FCM token. Unlike sendLogin, the EMUIUtils branch without
     * a token neither sets isNeedToVerify nor posts an event. handleVerifyRsp reads isNoRsp to
     * decide whether to post verify events.
     */
    public void sendVerify(boolean isNoRsp) {
    	Account.VerifySigReq.Builder verifySigReqBuilder = Account.VerifySigReq.newBuilder();
    	verifySigReqBuilder.setDeviceToken(HashUtils.getDeviceTokenBytes(BaseApplication.getContext()));
    	verifySigReqBuilder.setDevType(3);
        if (SDKSetting.IS_CHINA_VERSION) {
            if (MIUIUtils.isMIUI()) {
            	verifySigReqBuilder.setDevType(5);
                EventBus.defaultBus().post(new OnUserVerifingEvent());
            } else if (EMUIUtils.isEMUI()) {
            	verifySigReqBuilder.setDevType(6);
                String token = "";
                if (StringUtils.isEmpty(EMUIUtils.token)) {
                    token = PreferencesUtils.getHWToken();
                } else {
                    token = EMUIUtils.token;
                }
                if (!StringUtils.isEmpty(token)) {
                	verifySigReqBuilder.setDeviceToken(ByteString.copyFrom(token.getBytes()));
                    LogUtils.i(LOG_TAG, "verify login, huawei phone set deviceToken = " + token);
                }
            } else {
                EventBus.defaultBus().post(new OnUserVerifingEvent());
            }
        } else {
            InnerProxy.IFCMProxy fcmProxy = BaseApplication.app.getInnerProxy().getFcmProxy();
            if (null != fcmProxy && !StringUtils.isEmpty(fcmProxy.getToken())) {
            	verifySigReqBuilder.setDevType(7);
            	verifySigReqBuilder.setDeviceToken(ByteString.copyFrom(fcmProxy.getToken().getBytes()));
            } else {
                EventBus.defaultBus().post(new OnUserVerifingEvent());
            }
        }

        verifySigReqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());

        byte[] data = verifySigReqBuilder.build().toByteArray();
        SendMsg msg = send(3, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        // The attribute is added to the message object send returned, after the send call.
        msg.addAttribute(BundleKeys.ISNORSP, isNoRsp);
    }

    /**
     * Asks for box settings of the given version under command 123, signed with the caller's sig
     * rather than the stored one. A target uid goes into the request only when it is nonzero and
     * not the current user. The UID attribute keeps the value as given, including 0, so
     * handleDownloadMemoBoxSettingRsp can restart local alarms on result 21 for the user's own
     * boxes.
     */
    public void downloadMemoSetting(String sig, long uid, int version) {
    	MemoBox.DownloadMemoBoxSettingReq.Builder downloadMemoBoxSettingReqBuilder = MemoBox.DownloadMemoBoxSettingReq.newBuilder();
    	downloadMemoBoxSettingReqBuilder.setSig(sig);
    	downloadMemoBoxSettingReqBuilder.setVersion(version);
        if (uid != BaseApplication.mQQCore.mAccountManager.getUid() && uid != 0) {
        	downloadMemoBoxSettingReqBuilder.setUid(uid);
        }

        byte[] data = downloadMemoBoxSettingReqBuilder.build().toByteArray();
        SendMsg msg = send(123, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.UID, uid);
    }

    /**
     * Uploads one MemoBoxSetting per box with name, option, battery level and the alarms from
     * alarmMap keyed by the box's device id string. Boxes with no map entry are uploaded without
     * alarms, and alarms whose toMemoBoxAlarmSetting returns null are skipped. The UID attribute
     * is set only for another user; handleUploadMemoboxSettingRsp reads 0 when it is absent.
     */
    public void uploadBoxAlarm(List<MemoBoxDeviceEntity> boxList, Map<String, List<BoxAlarm>> alarmMap, long uid) {
    	MemoBox.UploadMemoBoxSettingReq.Builder uploadMemoBoxSettingReqBuilder = MemoBox.UploadMemoBoxSettingReq.newBuilder();
 
    	uploadMemoBoxSettingReqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());

        if (uid != 0 && uid != BaseApplication.mQQCore.mAccountManager.getUid()) {
        	uploadMemoBoxSettingReqBuilder.setUid(uid);
        }

        for (MemoBoxDeviceEntity box : boxList) {
        	MemoBox.MemoBoxSetting.Builder boxSettingBuilder = MemoBox.MemoBoxSetting.newBuilder();
        	boxSettingBuilder.setMemoBoxId(ByteString.copyFrom(MemoDeviceUtils.convertToBinDeviceId(box.getDeviceId())));
        	// protobuf setters reject null, so an empty or null name is sent as "".
        	boxSettingBuilder.setName(StringUtils.isEmpty(box.getName()) ? "" : box.getName());
        	boxSettingBuilder.setOption(box.getOption());
        	boxSettingBuilder.setBatteryVol(box.getBatteryVol());
        	LogUtils.e(LOG_TAG,"box name:"+box.getName()+", battery:"+box.getBatteryVol());
            List<BoxAlarm> alarmList = alarmMap.get(box.getDeviceId());
            // The continue path adds the box here and the else path adds it after the loop, so
            // each box goes into the request exactly once.
            if (alarmList == null) {
            	uploadMemoBoxSettingReqBuilder.addMemoBoxList(boxSettingBuilder.build());
                continue;
            } else {
                LogUtils.i(LOG_TAG, String.format("uploadBoxAlarm: " + box + " alarm num " + alarmList.size()));
                for (BoxAlarm alarm : alarmList) {
                    LogUtils.d(LOG_TAG, String.format("uploadBoxAlarm: type-%d %d %s",
                            alarm.getAlarm().getRepeatType(), alarm.getAlarm().getAlarmId(),
                            TimeUtils.getDateTime(alarm.getAlarm().getAlarmTimeNext())));
                    MemoBox.AlarmSetting.Builder alarmSettingBuilder = alarm.toMemoBoxAlarmSetting();
                    if (alarmSettingBuilder != null) {
                    	boxSettingBuilder.addAlarmList(alarmSettingBuilder.build());
                    }
                }
            }

            uploadMemoBoxSettingReqBuilder.addMemoBoxList(boxSettingBuilder.build());
        }

        byte[] data = uploadMemoBoxSettingReqBuilder.build().toByteArray();
        SendMsg msg = send(122, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        if (uid != 0 && uid != BaseApplication.mQQCore.mAccountManager.getUid()) {
            msg.addAttribute(BundleKeys.UID, uid);
        }
    }

    /**
     * Requests box records from min_time_millis upward under command 141. The upper bound is sent
     * only when positive and the uid only when nonzero. The UID attribute always holds the given
     * uid, and handleDownloadRecordRsp uses it to choose between own and friend storage.
     */
    public void downloadRecordLog(long min_time_millis, long max_time_millis, long uid) {
    	MemoBox.DownloadMemoBoxRecordReq.Builder reqBuilder = MemoBox.DownloadMemoBoxRecordReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setMinMilliTime(min_time_millis);
        if (uid != 0) {
            reqBuilder.setUid(uid);
        }
        if (max_time_millis > 0) {
            reqBuilder.setMaxMilliTime(max_time_millis);
        }
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = send(141, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.UID, uid);
    }

    /**
     * Returns at once for a null or empty list. Otherwise it uploads the records under command
     * 140, stamping each uploaded one with the current second as its last upload time. The whole
     * input list, including skipped records, is attached as RECORD_LIST for
     * handleUploadMemoBoxRecordLogRsp.
     */
    public void uploadRecordLog(List<BoxRecord> recordList) {
        if (recordList == null || recordList.size() == 0) return;

        MemoBox.UploadMemoBoxRecordReq.Builder reqBuilder = MemoBox.UploadMemoBoxRecordReq.newBuilder();
        int ctime = (int) (System.currentTimeMillis() / 1000);
        boolean havingMissed = false;
        for (BoxRecord record : recordList) {
            LogUtils.i(LOG_TAG, String.format("uploadRecordLog %s record type-%d milli %d op %d update %s",
                    record.getBoxName(), record.getAction(), record.getMilliTime(), record.getOp(),
                    TimeUtils.getDateTime(record.getUpdateTime())));
            // The missed-or-skip test runs first, so a record that is both missed and unsure is
            // uploaded; only unsure records that are not missed are left out.
            if (record.isMissedOrSkip()) {
                havingMissed = true;
            } else if (record.isUnsure()) {
                LogUtils.d(LOG_TAG, String.format("uploadRecordLog have unsure record!"));
                continue;
            }
            record.setLastUploadTime(ctime);

            MemoBox.MemoBoxRecord.Builder pbBoxRecordBuilder = record.toMemoBoxRecordBuilder(record.getUpdateTime(), record.getOp());
            reqBuilder.addRecordList(pbBoxRecordBuilder);
        }

        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(140, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.RECORD_LIST, recordList);

        // If any missed record was seen, a command-111 message of type 7 is appended to the same
        // packet. For three records with one missed, the buffer holds the 140 frame followed by
        // the 111 frame and goes out under command 140.
        if (havingMissed) {
            MemoBox.SendMsgReq.Builder sendMsgBuilder = newSendMsgReq(7);
            SendMsg msgPush = initMsg(111, BaseApplication.mQQCore.mAccountManager.getUid(), sendMsgBuilder.build().toByteArray());
            msg = appendData(msg, msgPush);
        }
        send(msg);
    }

    /**
     * Queries by account id without a UID attribute, so handleQueryUserInfoRsp only returns the
     * user to the UI and updates no friend record.
     */
    public void queryUser(String accountid) {
        LogUtils.i(LOG_TAG, String.format("query keyword %s", accountid));
        Account.QueryUserInfoReq.Builder reqBuilder = Account.QueryUserInfoReq.newBuilder();
        reqBuilder.setAccountid(accountid);
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        send(6, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }

    /**
     * The UID attribute lets handleQueryUserInfoRsp refresh the stored friend when the uid is not
     * the current user's.
     */
    public void queryUser(long uid) {
        LogUtils.i(LOG_TAG, String.format("query user %d", uid));
        Account.QueryUserInfoReq.Builder reqBuilder = Account.QueryUserInfoReq.newBuilder();
        reqBuilder.setUid(uid);
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(6, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.UID, uid);
        send(msg);
    }

    /**
     * Picks the account id from healthid (as decimal text) if nonzero, then tel, then email; when
     * all are empty the request is sent without an account id. USER and MSGREQ are attached for
     * handleAddFriendRsp, which unboxes MSGREQ as a long.
     */
    public void addFriend(UserInfoEntity user, String appendMessage, String friendSig, long msgreq) {
        LogUtils.i(LOG_TAG, String.format("addFriend %s %d %s", user.healthid, msgreq, appendMessage));
        
        MemoBox.AddFriendReq.Builder reqBuilder = MemoBox.AddFriendReq.newBuilder();
        if (user.healthid != 0) {
            reqBuilder.setAccountid(user.healthid + "");
        } else if(!TextUtils.isEmpty(user.tel)) {
            reqBuilder.setAccountid(user.tel);
        } else if(!TextUtils.isEmpty(user.email)) {
            reqBuilder.setAccountid(user.email);
        } else {
            LogUtils.d(LOG_TAG, "addFriend,Request user healthid-tel-email is null");
        }

        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        if (!TextUtils.isEmpty(appendMessage)) {
            reqBuilder.setMsgText(appendMessage);
        }
        else {
            reqBuilder.setMsgText("");
        }
        if (!TextUtils.isEmpty(friendSig)) {
            reqBuilder.setFriendSig(friendSig);
        }

        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(101, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.USER, user);
        msg.addAttribute(BundleKeys.MSGREQ, msgreq);
        send(msg);
    }
    
    /**
     * Same request as addFriend but under command 200. In handleAddFriendRsp, a success with
     * msgreq of 0 or below hands the user back to the UI instead of storing a new friend.
     */
    public void addSuperviseFriend(UserInfoEntity user, String appendMessage, String friendSig, long msgreq) {
        LogUtils.i(LOG_TAG, String.format("addSuperviseFriend %s %s", user.healthid, appendMessage));
        MemoBox.AddFriendReq.Builder reqBuilder = MemoBox.AddFriendReq.newBuilder();
        if (user.healthid != 0) {
            reqBuilder.setAccountid(user.healthid + "");
        } else if(!TextUtils.isEmpty(user.tel)) {
            reqBuilder.setAccountid(user.tel);
        } else if(!TextUtils.isEmpty(user.email)) {
            reqBuilder.setAccountid(user.email);
        } else {
            LogUtils.d(LOG_TAG, "addFriend,Request user healthid-tel-email is null");
        }
        
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        if (!TextUtils.isEmpty(appendMessage)) {
            reqBuilder.setMsgText(appendMessage);
        }
        else {
            reqBuilder.setMsgText("");
        }
        if (!TextUtils.isEmpty(friendSig)) {
            reqBuilder.setFriendSig(friendSig);
        }

        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(200, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.USER, user);
        msg.addAttribute(BundleKeys.MSGREQ, msgreq);
        send(msg);
    }

    /**
     * delBoth asks for removal on both sides. The UID attribute lets handleDelFriendRsp delete the
     * local friend once the server accepts.
     */
    public void delFriend(long friend_uid, boolean delBoth) {
        LogUtils.i(LOG_TAG, String.format("delFriend %d", friend_uid));
        MemoBox.DelFriendReq.Builder reqBuilder = MemoBox.DelFriendReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setUid(friend_uid);
        reqBuilder.setDelEachOther(delBoth);
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(102, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.UID, friend_uid);
        send(msg);
    }

    public void getFriendList() {
        MemoBox.GetFriendListReq.Builder reqBuilder = MemoBox.GetFriendListReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        // handleGetFriendListRsp replaces the local friend list from the reply.
        send(100, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }
    
    public void getRedeemAndCouponReq() {
        Marketing.GetRedeemAndCouponReq.Builder  reqBuilder = Marketing.GetRedeemAndCouponReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        // The reply refills both coupon and redeem lists in mMarketManager via
        // handleGetRedeemAndCouponRsp.
        send(165, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }
    
    public void verifyRedeemInviteCodeReq(String inviteCode) {
    	Marketing.VerifyRedeemInviteCodeReq.Builder  reqBuilder = Marketing.VerifyRedeemInviteCodeReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setInviteCode(inviteCode);
        byte[] data = reqBuilder.build().toByteArray();
        // On success handleVerifyRedeemInviteCodeRsp puts the first returned redeem entry at the
        // front of the redeem list.
        send(166, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }
    
    public void getUserConfigDataReq() {
    	Account.GetUserConfigDataReq.Builder  reqBuilder = Account.GetUserConfigDataReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        // handleGetUserConfigDataRsp stores the returned config data in mMarketManager.
        send(11, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }
    
    public void redeemCouponCodeReq() {
    	Marketing.RedeemCouponCodeReq.Builder  reqBuilder = Marketing.RedeemCouponCodeReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        // handleRedeemCouponCodeRsp replaces both marketing lists with the reply's lists.
        send(167, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }
    
    public void sendRedeemVerifyEmailReq() { 
    	Account.VerifyAccountReq.Builder  reqBuilder = Account.VerifyAccountReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        // Command 14 is handled by handleSendRedeemEmailRsp, which keeps the VerifyAccountRsp in
        // mMarketManager.
        send(14, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }
    
    public void verifyRedeemEmailCodeReq(String code) {
    	Account.VerifyCodeReq.Builder  reqBuilder = Account.VerifyCodeReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setCode(code);
        byte[] data = reqBuilder.build().toByteArray();
        // Command 15 has no case in onResp, so its reply only reaches observers through notifyUI.
        send(15, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }
    
    /**
     * Uses the same guards as newHelloMsg, but sends at once with the caller's sequence and does
     * not trigger a record resend.
     */
    public void getMessageList(long maxMsgSeq) {
        if (mIsLogout) {
            LogUtils.d(LOG_TAG, "getMessageList(): account has unregister! shouldn't send");
        } else if (BaseApplication.mQQCore.mAccountManager.getUid() == 0) {
            LogUtils.d(LOG_TAG, "getMessageList(): uid==0! shouldn't send");
        } else {
            MemoBox.GetMsgReq.Builder reqBuilder = MemoBox.GetMsgReq.newBuilder();
            reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
            reqBuilder.setMaxMsgSeq(maxMsgSeq);
            byte[] data = reqBuilder.build().toByteArray();
            send(110, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        }
    }

    /**
     * The DEVICE attribute returns to handlePairMemoBoxRsp, which casts it to
     * MemoBoxSevenSetDeviceEntity when the reply has a body.
     */
    public void sendPairMemoBoxReq(MemoBoxDeviceEntity box) {
    	MemoBox.PairMemoBoxReq.Builder reqBuilder = MemoBox.PairMemoBoxReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());

        reqBuilder.setMemoBoxId(ByteString.copyFrom(MemoDeviceUtils.convertToBinDeviceId(box.getDeviceId())));
        reqBuilder.setName(box.getName());
        reqBuilder.setIsMini7(box.isSevenDayBox());

        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(120, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.DEVICE, box);

        send(msg);
    }

    /**
     * Settings are kept on the server (clearSetting false). handleUnPairMemoBoxRsp unbinds the
     * attached device locally on result 0 or 13.
     */
    public void sendUnPairMemoBoxReq(MemoBoxDeviceEntity box) {
        LogUtils.i(LOG_TAG, String.format("send UnpairMemoBoxReq %s", box.getDeviceId()));
        MemoBox.UnpairMemoBoxReq.Builder reqBuilder = MemoBox.UnpairMemoBoxReq.newBuilder();

        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setMemoBoxId(ByteString.copyFrom(MemoDeviceUtils.convertToBinDeviceId(box.getDeviceId())));
        reqBuilder.setClearSetting(false);
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(121, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.DEVICE, box);

        send(msg);
    }

    /**
     * Sends uid, option and, if not empty, the tag name; the FRIEND attribute is written to local
     * storage only after the server accepts.
     */
    public void updateFriendInfo(FriendInfoEntity friend) {
    	MemoBox.SetFriendInfoReq.Builder reqBuilder = MemoBox.SetFriendInfoReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setUid(friend.uid);
        reqBuilder.setOption(friend.option);
        if (!StringUtils.isEmpty(friend.tag_name)) {
            reqBuilder.setTagName(friend.tag_name);
        }
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(103, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.FRIEND, friend);
        send(msg);
    }

    /**
     * Same as updateFriendInfo plus the head portrait MD5 and format; handleSetFriendInfoRsp then
     * uploads any resources the server reports missing.
     */
    public void updateFriendInfoWithHead(FriendInfoEntity friend) {
    	MemoBox.SetFriendInfoReq.Builder reqBuilder = MemoBox.SetFriendInfoReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setUid(friend.uid);
        reqBuilder.setOption(friend.option);
        if (!StringUtils.isEmpty(friend.tag_name)) {
            reqBuilder.setTagName(friend.tag_name);
        }
        reqBuilder.setHeadPortraitMd5(ByteString.copyFrom(friend.head_portrait_md5));
        reqBuilder.setHeadPortraitFormat(friend.head_portrait_format);
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(103, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.FRIEND, friend);
        send(msg);
    }

    /**
     * The account string is sent in the email field, under command 7.
     */
    public void sendFindPasswordReq(String account) {
        Account.FindPasswordReq.Builder reqBuilder = Account.FindPasswordReq.newBuilder();
        reqBuilder.setEmail(account);
        byte[] data = reqBuilder.build().toByteArray();
        send(7, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }

    /**
     * Sent with uid 0 and no signature; the new password digest is included only when a new
     * password is given. Command 8 has no case in onResp.
     */
    public void sendResetPasswordReq(String account, String newPassword, String verifyCode) {
    	Account.ResetPasswordReq.Builder reqBuilder = Account.ResetPasswordReq.newBuilder();
        reqBuilder.setAccountid(account);
        reqBuilder.setCode(verifyCode);
        if (!StringUtils.isEmpty(newPassword)) {
            byte[] pwdMD5 = calcPasswordMd5(newPassword);
            reqBuilder.setNewPassword(ByteString.copyFrom(pwdMD5));
        }

        byte[] data = reqBuilder.build().toByteArray();
        send(8, 0, data);
    }
    /**
     * The USER attribute is stored locally by handleSetUserInfoRsp only after the server accepts
     * the update.
     */
    public void updateUserInfo(UserInfoEntity user) {
    	Account.SetUserInfoReq.Builder reqBuilder = Account.SetUserInfoReq.newBuilder();
        reqBuilder.setUserInfo(user.toMemoBoxUserInfo());
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(5, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.USER, user);
        send(msg);
    }

    /**
     * Both passwords go out as salted digests from calcPasswordMd5; handleChangeUserPasswordRsp
     * saves the new signature from the reply.
     */
    public void changeUserPassword(String applicantPsw, String newPsw) {
        byte[] applicantPswMd5 = calcPasswordMd5(applicantPsw);
        byte[] newPswMd5 = calcPasswordMd5(newPsw);
        Account.ChangePasswordReq.Builder reqBuilder = Account.ChangePasswordReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setOldPassword(ByteString.copyFrom(applicantPswMd5));
        reqBuilder.setNewPassword(ByteString.copyFrom(newPswMd5));
        byte[] data = reqBuilder.build().toByteArray();
        send(4, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }

    /**
     * 登出用户
     */
    public void sendLogout() {
        // Command 9 has no case in onResp, so local state is left to whatever observes the
        // notifyUI result.
        Account.LogoutReq.Builder reqBuilder = Account.LogoutReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        send(9, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    }

    /**
     * Nothing is sent when the box has no firmware version. The DEVICE attribute lets
     * handleUpdateMemoBoxRomRsp find the device again by its id.
     */
    public void sendUpdateMemoBoxRomReq(MemoBoxDeviceEntity box) {
        MemoBox.UpdateMemoBoxRomReq.Builder reqBuilder = MemoBox.UpdateMemoBoxRomReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        if (!StringUtils.isEmpty(box.getVersion())) {
            reqBuilder.setFirmwareVersion(box.getVersion());
            byte[] data = reqBuilder.build().toByteArray();
            SendMsg msg = initMsg(126, BaseApplication.mQQCore.mAccountManager.getUid(), data);
            msg.addAttribute(BundleKeys.DEVICE, box);
            send(msg);
        }
    }

    public void sendWebDownloadResourceReq(byte[] md5) {
        // An empty or null md5 sends nothing; otherwise handleWebDownloadResourceRsp returns the
        // resource URL.
        if (!StringUtils.isEmpty(md5)) {
        	Resource.WebDownloadResourceReq.Builder reqBuilder = Resource.WebDownloadResourceReq.newBuilder();
            reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
            reqBuilder.setMd5(ByteString.copyFrom(md5));
            byte[] data = reqBuilder.build().toByteArray();
            SendMsg msg = initMsg(164, BaseApplication.mQQCore.mAccountManager.getUid(), data);
            send(msg);
        }
    }

    public void verifyPassword(String applicantPsw) {
        // Checks the current password as a salted digest under command 12, which has no case in
        // onResp.
        byte[] applicantPswMd5 = calcPasswordMd5(applicantPsw);
        Account.VerifyPasswordReq.Builder reqBuilder = Account.VerifyPasswordReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setOldPassword(ByteString.copyFrom(applicantPswMd5));
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(12, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }

    /**
     * Feedback without attachments; the timeout is doubled over the default.
     */
    public void sendFeedback(String email, String content) {
        MemoBox.UserFeedbackReq.Builder reqBuilder = MemoBox.UserFeedbackReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setEmail(email);
        if (!TextUtils.isEmpty(content)) {
            reqBuilder.setMsg(content);
        } else {
            reqBuilder.setMsg("");
        }
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(112, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.setTimeout(TcpSocketSender.MSG_TIMEOUT * 2);
        send(msg);
    }

    /**
     * The attachment is added only when both file name and content are non-empty. This overload
     * keeps the default timeout.
     */
    public void sendFeedback(String email, String content, String attach_file_name, byte[] attach_file_content) {
    	MemoBox.UserFeedbackReq.Builder reqBuilder = MemoBox.UserFeedbackReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        reqBuilder.setEmail(email);
        if (!TextUtils.isEmpty(content)) {
            reqBuilder.setMsg(content);
        } else {
            reqBuilder.setMsg("");
        }

        if (!StringUtils.isEmpty(attach_file_content) && !StringUtils.isEmpty(attach_file_name)) {
        	MemoBox.UserFeedbackReq.Attachment.Builder attachmentBuidler = MemoBox.UserFeedbackReq.Attachment.newBuilder();
        	attachmentBuidler.setFileName(attach_file_name);
        	attachmentBuidler.setContent(ByteString.copyFrom(attach_file_content));
            reqBuilder.addAttachments(attachmentBuidler);
        }
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(112, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }

    /**
     * Sends a single message of the given type, from the current user to uid 0, under command 111.
     */
    public void sendMsgReq(int msgType) {
    	MemoBox.SendMsgReq.Builder reqBuilder = newSendMsgReq(msgType);
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(111, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }

    /**
     * A null list still sends a request that holds only the signature. Image and thumbnail MD5s
     * are included only when present.
     */
    public void sendUploadRefillReminderReq(List<RefillReminderEntity> remidnerList) {
        MemoBox.UploadRefillReminderReq.Builder reqBuilder = MemoBox.UploadRefillReminderReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        if (remidnerList != null) {
            LogUtils.i(LOG_TAG, "sendUploadRefillReminderReq: n " + remidnerList.size());
            for (int i = 0; i < remidnerList.size(); i++) {
                RefillReminderEntity remidner = remidnerList.get(i);
            	MemoBox.RefillReminder.Builder refillReminderBuilder = MemoBox.RefillReminder.newBuilder();
            	refillReminderBuilder.setReminderTime(remidner.next_alarm_time);
                MemoBox.AlarmDesc.Builder pbPillDescBuilder = MemoBox.AlarmDesc.newBuilder();
                pbPillDescBuilder.setDesc(remidner.pill_desc);
                if (!StringUtils.isEmpty(remidner.image_md5)) {
                    pbPillDescBuilder.setImageMd5(ByteString.copyFrom(remidner.image_md5));
                }
                if (!StringUtils.isEmpty(remidner.thumbnail_md5)) {
                    pbPillDescBuilder.setThumbnailMd5(ByteString.copyFrom(remidner.thumbnail_md5));
                }
                refillReminderBuilder.setPillDesc(pbPillDescBuilder);
                reqBuilder.addRefillReminders(refillReminderBuilder);
            }
        }

        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(142, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }

    public void sendDownloadRefillReminderReq() {
    	MemoBox.DownloadRefillReminderReq.Builder reqBuilder = MemoBox.DownloadRefillReminderReq.newBuilder();
        reqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(143, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }

    /**
     * Only logs; the UI learns the outcome through notifyUI.
     */
    private void handleGetCaptchaRsp(SendMsg msg, UIMessage uiMessage, JalrafenMessage cmsgRsp) {
        if (uiMessage.code == 0 && cmsgRsp != null) {
            LogUtils.i(LOG_TAG, "handleGetCaptchaRsp: ret:" + uiMessage.code);
        }
    }
    /**
     * On success it clears the account manager with doLogout(0), then stores the new sig and uid,
     * sets the account name to the uid in lowercase hex, saves, opens the database for that
     * account, updates the user info and posts a success LoginEvent. A failure result posts a
     * LoginEvent carrying the code. A response flag of 1 makes the payload true.
     */
    private void handleLoginRsp(SendMsg msg, UIMessage uiMessage, JalrafenMessage cmsgRsp) {
        if (uiMessage.code == 0 && cmsgRsp != null) {
            LogUtils.i(LOG_TAG, "handleLoginRsp: ret:" + uiMessage.code);
            Account.LoginRsp rsp = (Account.LoginRsp) cmsgRsp.getBodyObj();
            if (rsp == null || rsp.getUserInfo() == null) {
                LogUtils.i(LOG_TAG, "handleLoginRsp: body is null");
            } else {
                UserInfoEntity user = new UserInfoEntity();
                user.parseFrom(rsp.getUid(), rsp.getUserInfo());
                if(rsp.getFlag() == 1){
                    uiMessage.obj = true;
                }
                BaseApplication.mQQCore.mAccountManager.doLogout(0);
                BaseApplication.mQQCore.mAccountManager.setSign(rsp.getSig());
                BaseApplication.mQQCore.mAccountManager.setUid(rsp.getUid());
                // The account name is the uid in lowercase hex, so uid 3054 becomes "bee". openDB
                // below reads this value back, so setAccount must come first.
                BaseApplication.mQQCore.mAccountManager.setAccount(String.format("%x", rsp.getUid()));
                BaseApplication.mQQCore.mAccountManager.save();
                BaseApplication.mQQCore.openDB(BaseApplication.mQQCore.mAccountManager.getAccount());
                LogUtils.i(LOG_TAG, "handleLoginRsp(),register successfully:" + user.toString());
                BaseApplication.mQQCore.mMemoBoxAccountManager.doUpdateUserInfo(user);
                EventBus.netBus().post(new LoginEvent(LoginEvent.RESULT_CODE_SUCCESS));
            }
        } else {
            EventBus.netBus().post(new LoginEvent(uiMessage.code));
        }
    }

    /**
     * When the request carried isNoRsp true nothing is posted. Otherwise success informs the
     * account and alarm managers before posting a success UserVerifyEvent, and any failure posts a
     * failure event.
     */
    private void handleVerifyRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        LogUtils.d(LOG_TAG, "handleVerifyRsp: " + ret);
        Boolean isNoRsp = (Boolean) msg.getAttribute(BundleKeys.ISNORSP);
        if (!isNoRsp) {
            if (ret == 0 && cmsgRsp != null) {
                BaseApplication.mQQCore.mAccountManager.onVerifySuccess();
                BaseApplication.mQQCore.mMemoBoxAlarmManager._onVerifySuccess();
                EventBus.netBus().post(new UserVerifyEvent(UserVerifyEvent.RESULT_CODE_SUCCESS));
            } else {
                EventBus.netBus().post(new UserVerifyEvent(UserVerifyEvent.RESULT_CODE_FAILURE));
            }
        }
    }

    /**
     * Converts the box list into device entities and a per-device alarm map. A reply for uid 0 or
     * the current user goes to the device and alarm managers; a reply for anyone else goes to the
     * friend manager with the settings version.
     */
    private void handleDownloadMemoBoxSettingRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        if (ret == 0 && cmsgRsp != null) {
        	LogUtils.i(LOG_TAG, "handleDownloadMemoBoxSettingRsp");
            MemoBox.DownloadMemoBoxSettingRsp rsp = (MemoBox.DownloadMemoBoxSettingRsp) cmsgRsp.getBodyObj();
            List<MemoBoxDeviceEntity> boxList = fetchBoxFrom(rsp.getMemoBoxListList());
            Map<String, List<BoxAlarm>> alarmMap = fetchAlarmFrom(rsp.getMemoBoxListList());
            long uid = rsp.getUid();
            if (uid == 0 || uid == BaseApplication.mQQCore.mAccountManager.getUid()) {
                BaseApplication.mQQCore.mMemoBoxDeviceManager._storeDeviceListFromServer(boxList);
                BaseApplication.mQQCore.mMemoBoxAlarmManager.storeAlarmFromServer(alarmMap, rsp.getVersion());
            } else {
                BaseApplication.mQQCore.mMemoBoxFriendManager.storeFriendAlarmFromServer(boxList, alarmMap, rsp.getVersion(), uid);
            }
        } else if (ret == 21) {
            if ((Long) msg.getAttribute(BundleKeys.UID) == 0 || (Long) msg.getAttribute(BundleKeys.UID) == BaseApplication.mQQCore.mAccountManager.getUid()) {
                LogUtils.i(LOG_TAG, "handleDownloadMemoBoxSettingRsp----restartAllAlarm");
                BaseApplication.mQQCore.mMemoBoxAlarmManager.restartAllAlarm();
            }
        }
    }

    /**
     * Stores downloaded records, or marks the download failed. For result 9 on another user's
     * records the friend is deleted locally and nothing more happens. Other errors call
     * storeRecordFromServerFailed and still pass the code on to the storing call below.
     */
    private void handleDownloadRecordRsp(SendMsg msg, UIMessage uiMessage, JalrafenMessage cmsgRsp) {
        int ret = uiMessage.code;
        LogUtils.i(LOG_TAG, "handleDownloadRecordRsp: ret " + ret);
        if (msg == null) return;
        Long uid = (Long) msg.getAttribute(BundleKeys.UID);

        if (ret != 0) {
            if (ret == 9 && uid != null && uid != BaseApplication.mQQCore.mAccountManager.getUid()) { //not friend
                LogUtils.d(LOG_TAG, String.format("handleDownloadRecordRsp: %d is not friend", uid));
                BaseApplication.mQQCore.mMemoBoxFriendManager.deleteFriend(uid);
                return;
            }

            BaseApplication.mQQCore.mMemoBoxGSMRecordManager.storeRecordFromServerFailed();
        }
        

    	MemoBox.DownloadMemoBoxRecordRsp rsp = null;
        if (cmsgRsp != null && cmsgRsp.getBodyObj() != null) {
            rsp = (MemoBox.DownloadMemoBoxRecordRsp) cmsgRsp.getBodyObj();
            uiMessage.obj = rsp.hasHasMore();
        }

        // A null or own uid goes to the record manager as a map keyed by device id; any other uid,
        // including 0 from downloadRecordLog, goes to the friend manager as a flat list. When the
        // reply has no records, fetchRecordList returns null and that null replaces the empty map.
        if (uid == null || uid == BaseApplication.mQQCore.mAccountManager.getUid()) {
            Map<String, List<BoxRecord>> recordMap = new HashMap<String, List<BoxRecord>>();
            if (rsp != null)
                recordMap = fetchRecordList(rsp.getRecordListList());
            BaseApplication.mQQCore.mMemoBoxRecordManager.storeRecordFromServer(ret, recordMap);
        } else {
            List<BoxRecord> recordList = new ArrayList<BoxRecord>();
            if (rsp != null)
                recordList = fetchRecordList(uid, rsp.getRecordListList());
            BaseApplication.mQQCore.mMemoBoxFriendManager.storeRecordFromServer(ret, uid, recordList);
        }
    }

    /**
     * Returns the parsed user as the UI payload, or null when the query failed. A stored friend is
     * refreshed only when the request carried a UID attribute of another user, as queryUser(long)
     * does.
     */
    private UserInfoEntity handleQueryUserInfoRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
    	UserInfoEntity user = null;
        if (ret == 0 && cmsgRsp != null && msg != null) {
            LogUtils.i(LOG_TAG, "handleQueryUserInfoRsp");
            Account.QueryUserInfoRsp rsp = (Account.QueryUserInfoRsp) cmsgRsp.getBodyObj();
            Long uid = (Long) msg.getAttribute(BundleKeys.UID);
            Account.UserInfo userInfo = rsp.getUserInfo();
            Long uidLong = rsp.getUid();
            FriendInfoEntity friend = new FriendInfoEntity();
            user = new UserInfoEntity();
            user.parseFrom(rsp.getUid(), userInfo);
            if (uid != null && uid != BaseApplication.mQQCore.mAccountManager.getUid()) { //friend user
                BaseApplication.mQQCore.mMemoBoxFriendManager.doUpdateUserInfo(uid, user);
            }
        }
        return user;
    }

    /**
     * On failure the payload is the msgreq number. On success the user is stored as a new friend
     * when msgreq is positive or the command was 101; a command-200 request with msgreq of 0 or
     * below instead returns the user as payload. So addSuperviseFriend(user, ..., 0) yields the
     * user, while addFriend(user, ..., 0) stores the user.
     */
    private void handleAddFriendRsp(SendMsg msg, UIMessage uiMessage, JalrafenMessage cmsgRsp) {
        long msgreq = (Long) msg.getAttribute(BundleKeys.MSGREQ);
        UserInfoEntity user = (UserInfoEntity) msg.getAttribute(BundleKeys.USER);
        if (uiMessage.code != 0 || msg == null || cmsgRsp == null) {
            uiMessage.obj = msgreq;
        } else {
            LogUtils.i(LOG_TAG, "handleAddFriendRsp:" + msgreq + " " + user.email);
            if (msgreq > 0 || uiMessage.mCmdCode != 200) {
                BaseApplication.mQQCore.mMemoBoxFriendManager.doAddNewFriend(user, msgreq);
            } else {
            	uiMessage.obj = user;
            }
        }
    }

    private void handleDelFriendRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        LogUtils.d(LOG_TAG, "handleDelFriendRsp " + ret);
        // The friend is deleted locally only after the server accepts; a missing UID attribute is
        // just logged.
        if (ret == 0 && msg != null) {
            Long uid = (Long) msg.getAttribute(BundleKeys.UID);
            if (uid == null) {
                LogUtils.d(LOG_TAG, "DelFriend failed! friend uid is null.");
            } else {
                BaseApplication.mQQCore.mMemoBoxFriendManager.deleteFriend(uid);
            }
        }
    }

    /**
     * Stores every received message through the message manager, passing null where
     * handleMessagePush passes its UIMessage, and returns how many came. The count is taken inside
     * the condition, so a reply with no messages returns 0.
     */
    private int handleGetMessageListRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        int n = 0;
        if (ret == 0 && cmsgRsp != null && msg != null) {
            LogUtils.d(LOG_TAG, "handleGetMessageListRsp");
            MemoBox.GetMsgRsp rsp = (MemoBox.GetMsgRsp) cmsgRsp.getBodyObj();
            if (rsp != null && (n = rsp.getMsgListCount()) > 0) {
                List<MessageEntity> messageList = new ArrayList<MessageEntity>();
                for (MemoBox.MsgInfo msgInfo : rsp.getMsgListList()) {
                    MessageEntity messageEntity = new MessageEntity();
                    messageEntity.parseFrom(msgInfo);
                    messageList.add(messageEntity);
                }
                BaseApplication.mQQCore.mMemoBoxMessageManager.storeMessageFromServer(messageList, null);
            }
        }
        return n;
    }

    /**
     * A successful reply with no body or no list deletes every local friend; otherwise the parsed
     * list goes to storeFriendFromServer.
     */
    private void handleGetFriendListRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        if (ret == 0 && msg != null) {
            LogUtils.d(LOG_TAG, "handleGetFriendListRsp");
            MemoBox.GetFriendListRsp rsp = (MemoBox.GetFriendListRsp) cmsgRsp.getBodyObj();
            if (rsp == null) {
                BaseApplication.mQQCore.mMemoBoxFriendManager.deleteAllFriend();
            } else {
                List<MemoBox.FriendInfo> pbFriendList = rsp.getFriendListList();
                if (pbFriendList == null) {
                    BaseApplication.mQQCore.mMemoBoxFriendManager.deleteAllFriend();
                } else {
                    List<FriendInfoEntity> friendList = new ArrayList<FriendInfoEntity>();
                    for (MemoBox.FriendInfo friend : pbFriendList) {
                        FriendInfoEntity friendEntity = new FriendInfoEntity();
                        friendEntity.parseFrom(friend);
                        friendList.add(friendEntity);
                    }
                    BaseApplication.mQQCore.mMemoBoxFriendManager.storeFriendFromServer(friendList);
                }
            }
        }
    }

    /**
     * Results 0 and 12 both count as accepted. With a body, the attached device is treated as a
     * seven-set device and filled with the set number and member ids. Any exception there, a
     * failed cast included, is printed and the device is still returned as payload.
     */
    public void handlePairMemoBoxRsp(SendMsg msg, UIMessage uiMessage, JalrafenMessage cmsgRsp) {
        if ((uiMessage.code == 0 || uiMessage.code == 12) && msg != null) {
            MemoBoxDeviceEntity device = (MemoBoxDeviceEntity) msg.getAttribute(BundleKeys.DEVICE);
            try {
                if (cmsgRsp.getBodyObj() != null) {
                	MemoBox.PairMemoBoxRsp rsp = (MemoBox.PairMemoBoxRsp) cmsgRsp.getBodyObj();
                	MemoBoxSevenSetDeviceEntity sevenEntity = (MemoBoxSevenSetDeviceEntity) device;
                    sevenEntity.initSevenDeviceEntity(rsp.getSetNo(),MemoDeviceUtils.byteStrListToStrings(rsp.getSetMemberListList()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.i(LOG_TAG, "handlePairMemoBoxRsp: server accept to _bind " + device.getName());
            uiMessage.obj = device;
        }
    }

    /**
     * Results 0 and 13 both unbind the attached device locally.
     */
    public void handleUnPairMemoBoxRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        if ((ret == 0 || ret == 13) && msg != null) {
            LogUtils.i(LOG_TAG, "handleUnPairMemoBoxRsp");
            BaseApplication.mQQCore.mMemoBoxDeviceManager._unbind((MemoBoxDeviceEntity) msg.getAttribute(BundleKeys.DEVICE));
        }
    }

    /**
     * Resources the server reports missing are queued for upload before the friend's new settings
     * are stored locally.
     */
    public void handleSetFriendInfoRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        if (ret == 0 && msg != null) {
            LogUtils.i(LOG_TAG, "handleSetFriendInfoRsp");
            MemoBox.SetFriendInfoRsp rsp = (MemoBox.SetFriendInfoRsp) cmsgRsp.getBodyObj();
            if (rsp != null) {
                BaseApplication.mQQCore.mMemoBoxResourceManager.handleMissedResourceUpload(rsp.getMissingResourcesList());
            }

            BaseApplication.mQQCore.mMemoBoxFriendManager.doSetFriendInfo((FriendInfoEntity) msg.getAttribute(BundleKeys.FRIEND));
        }
    }

    /**
     * The local user update runs before the body is read; missing resources are then queued for
     * upload.
     */
    public void handleSetUserInfoRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        if (ret == 0 && msg != null) {
            LogUtils.i(LOG_TAG, "handleSetUserInfoRsp");
            UserInfoEntity user = (UserInfoEntity) msg.getAttribute(BundleKeys.USER);
            BaseApplication.mQQCore.mMemoBoxAccountManager.doSetUserInfo(user);
            
            Account.SetUserInfoRsp rsp = (Account.SetUserInfoRsp) cmsgRsp.getBodyObj();
            if (rsp != null) {
                BaseApplication.mQQCore.mMemoBoxResourceManager.handleMissedResourceUpload(rsp.getMissingResourcesList());
            }
        }
    }

    /**
     * The new signature from the reply replaces the stored one and is saved; the old signature
     * stays if the body is absent.
     */
    public void handleChangeUserPasswordRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        if (ret == 0 && msg != null) {
            LogUtils.i(LOG_TAG, "handleChangeUserPasswordRsp");
            Account.ChangePasswordRsp rsp = (Account.ChangePasswordRsp) cmsgRsp.getBodyObj();
            if (rsp != null) {
            	BaseApplication.mQQCore.mAccountManager.setSign(rsp.getNewSig());
                BaseApplication.mQQCore.mAccountManager.save();
            }
        }
    }

    /**
     * The device is looked up again through mMemoBoxDeviceManager by id, so the upgrade info is
     * attached to that instance, not to the object stored at send time. A forced update starts
     * handleForceUpgrade at once; otherwise the device is only returned as payload.
     */
    public void handleUpdateMemoBoxRomRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp, UIMessage resp) {
        if (ret == 0 && msg != null) {
            LogUtils.i(LOG_TAG, "handleUpdateMemoBoxRomRsp");
            MemoBoxDeviceEntity device = (MemoBoxDeviceEntity) msg.getAttribute(BundleKeys.DEVICE);
            device = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(device.getDeviceId());
            MemoBox.UpdateMemoBoxRomRsp rsp = (MemoBox.UpdateMemoBoxRomRsp) cmsgRsp.getBodyObj();
            FirmwareUpgradeInfo info = new FirmwareUpgradeInfo();
            info.parseFrom(rsp);
            device.getUpgradeHandler().setNetUpgradeInfo(info);
            resp.obj = device;

            if (info.isForceUpdate()) {
                MemoUpgradeHelper.handleForceUpgrade(device);
            }
        }
    }

    public void handleUploadMemoboxSettingRsp(SendMsg msg, int ret, JalrafenMessage cmsgRsp) {
        if (ret == 0 && msg != null) {
            LogUtils.i(LOG_TAG, String.format("handleUploadMemoboxSettingRsp"));
            MemoBox.UploadMemoBoxSettingRsp rsp = (MemoBox.UploadMemoBoxSettingRsp) cmsgRsp.getBodyObj();
            if (rsp != null) {
            	// uploadBoxAlarm stores the uid attribute as a Long
            	long uid = msg.getAttribute(BundleKeys.UID, Long.valueOf(0L));
                // Only an upload of the user's own settings tells the alarm manager it finished;
                // missing resources are queued either way.
                if (uid==0 || uid == BaseApplication.mQQCore.mAccountManager.getUid())
                    BaseApplication.mQQCore.mMemoBoxAlarmManager.handleUploadMemoboxSettingRsp();
                BaseApplication.mQQCore.mMemoBoxResourceManager.handleMissedResourceUpload(rsp.getMissingResourcesList());
            }
        }
    }

    /**
     * The resource URL becomes the payload, and the full resource is also handed to the resource
     * manager.
     */
    public void handleWebDownloadResourceRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
            LogUtils.i(LOG_TAG, "handleWebDownloadResourceRsp");
            Resource.WebDownloadResourceRsp rsp = (Resource.WebDownloadResourceRsp) cmsgRsp.getBodyObj();
            if (rsp == null) {
                LogUtils.d(LOG_TAG, "WebDownloadResourceRsp is null");
            } else {
            	resp.obj = rsp.getWebResource().getUrl();
                BaseApplication.mQQCore.mMemoBoxResourceManager.handleGetResourceDownloadUrl(rsp.getWebResource());
            }
        }
    }

    /**
     * The result code passed on is 0 here, and the list is the full RECORD_LIST from
     * uploadRecordLog, including any unsure records left out of the request. Failures are only
     * logged.
     */
    public void handleUploadMemoBoxRecordLogRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
            BaseApplication.mQQCore.mMemoBoxRecordManager.handleUploadBoxRecordRsp(resp.code,
                    (List<BoxRecord>) msg.getAttribute(BundleKeys.RECORD_LIST));
        } else {
            LogUtils.d(LOG_TAG, String.format("upload record failed; ret:"+resp.code));
        }
    }

    /**
     * Pushed messages arrive without a request. Type 14, which sendAlertFriend sends, starts the
     * alert service; every other type is stored as one message with this UIMessage passed along.
     */
    public void handleMessagePush(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code != 0) {
            LogUtils.i(LOG_TAG, String.format("receive push messsage ret %d", resp.code));
        } else {
            LogUtils.i(LOG_TAG, "handleMessagePush");
            MemoBox.MsgInfo rsp = (MemoBox.MsgInfo) cmsgRsp.getBodyObj();
            if (rsp != null) {
                switch (rsp.getMsgType().getNumber()) {
                    case 14:
                        handleMessagePush_alertFriend(rsp);
                        break;
                    default:
                        List<MessageEntity> messageList = new ArrayList<MessageEntity>(1);
                        MessageEntity messageEntity = new MessageEntity();
                        messageEntity.parseFrom(rsp);
                        messageList.add(messageEntity);
                        BaseApplication.mQQCore.mMemoBoxMessageManager.storeMessageFromServer(messageList, resp);
                        break;
                }
            }
        }
    }

    /**
     * Each parsed reminder is saved to the database as it is read, and then the whole list goes to
     * the refill reminder manager. A null body hands over an empty list.
     */
    public void handleDownloadRefillReminderRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
            LogUtils.i(LOG_TAG, "handleDownloadRefillReminderRsp");
            List<RefillReminderEntity> remindList = new ArrayList<RefillReminderEntity>();
            MemoBox.DownloadRefillReminderRsp rsp = (MemoBox.DownloadRefillReminderRsp) cmsgRsp.getBodyObj();
            if (rsp != null) {
                for (int i = 0; i < rsp.getRefillRemindersCount(); i++) {
                	RefillReminderEntity remindEntity = new RefillReminderEntity();
                    remindEntity.parseFrom(rsp.getRefillReminders(i));
                    remindList.add(remindEntity);
                    remindEntity.saveToDB();
                }
            }
            BaseApplication.mQQCore.mRefillReminderManager.storeRefillReminderListFromServer(remindList);
        } else {
            LogUtils.i(LOG_TAG, String.format("receive push messsage ret %d", resp.code));
        }
    }

    /**
     * Completion is reported before the body is checked, so it is reported even when the body is
     * null.
     */
    public void handleUploadRefillReminderRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
            LogUtils.i(LOG_TAG, String.format("handleUploadMemoboxSettingRsp start"));
            MemoBox.UploadRefillReminderRsp rsp = (MemoBox.UploadRefillReminderRsp) cmsgRsp.getBodyObj();
            BaseApplication.mQQCore.mRefillReminderManager.uploadRefillReminderCompleted();
            if (rsp != null) {
                BaseApplication.mQQCore.mMemoBoxResourceManager.handleMissedResourceUpload(rsp.getMissingResourcesList());
            }
        }
    }

    /**
     * Both marketing lists are cleared before refilling, so a success with no body leaves them
     * empty.
     */
    public void handleGetRedeemAndCouponRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
            LogUtils.i(LOG_TAG, String.format("handleGetRedeemAndCouponRsp start"));
            Marketing.GetRedeemAndCouponRsp rsp = (Marketing.GetRedeemAndCouponRsp) cmsgRsp.getBodyObj();
            BaseApplication.mQQCore.mMarketManager.getmCouponCodeInfoList().clear();
            BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().clear();
            if (rsp != null) {
                BaseApplication.mQQCore.mMarketManager.getmCouponCodeInfoList().addAll(rsp.getCouponCodeListList());
                BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().addAll(rsp.getRedeemListList());
            }
        }
    }
    
    /**
     * Only the first redeem entry is used and is inserted at the front; an empty list changes
     * nothing.
     */
    public void handleVerifyRedeemInviteCodeRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
        	Marketing.VerifyRedeemInviteCodeRsp rsp = (Marketing.VerifyRedeemInviteCodeRsp) cmsgRsp.getBodyObj();
            if (rsp != null && rsp.getRedeemListCount() != 0)  {
            	BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().add(0, rsp.getRedeemListList().get(0));
            }
        }
    }
    
    public void handleSendRedeemEmailRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
        	Account.VerifyAccountRsp rsp = (Account.VerifyAccountRsp) cmsgRsp.getBodyObj();
  
            if (rsp != null) {
            	BaseApplication.mQQCore.mMarketManager.setmVerifyAccountRsp(rsp);
            }
        }
    }
    
    /**
     * Same replace-all step as handleGetRedeemAndCouponRsp, using the lists returned by the
     * redeem.
     */
    public void handleRedeemCouponCodeRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
        	Marketing.RedeemCouponCodeRsp rsp = (Marketing.RedeemCouponCodeRsp) cmsgRsp.getBodyObj();
            BaseApplication.mQQCore.mMarketManager.getmCouponCodeInfoList().clear();
            BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().clear();
            if (rsp != null) {
                BaseApplication.mQQCore.mMarketManager.getmCouponCodeInfoList().addAll(rsp.getCouponCodeListList());
                BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().addAll(rsp.getRedeemListList());
            }
        }
    }
    
    private void handleGetUserConfigDataRsp(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
        if (resp.code == 0 && msg != null) {
        	Account.GetUserConfigDataRsp rsp = (Account.GetUserConfigDataRsp) cmsgRsp.getBodyObj();

            if (rsp != null) {
            	BaseApplication.mQQCore.mMarketManager.setmUserConfigData(rsp.getData());
            }
        }
    }


    /**
     * Converts box settings, skipping any whose id is missing or not exactly 6 bytes; a 5-byte id
     * is logged in hex and dropped. It returns an empty list, not null, for null or empty input.
     */
    private List<MemoBoxDeviceEntity> fetchBoxFrom(List<MemoBox.MemoBoxSetting> pbBoxList) {
        List<MemoBoxDeviceEntity> boxList = new ArrayList<MemoBoxDeviceEntity>();

        if (pbBoxList != null && pbBoxList.size() > 0) {
            for (MemoBox.MemoBoxSetting pbBox : pbBoxList) {
                if (!pbBox.hasMemoBoxId() || pbBox.getMemoBoxId().size() != 6) {
                    LogUtils.d(LOG_TAG, String.format("invalid mac address %s",
                          pbBox.hasMemoBoxId() ? new String(Hex.encodeHex(pbBox.getMemoBoxId().toByteArray())) : ""));
                    continue;
                }
                MemoBoxDeviceEntity box = new MemoBoxDeviceEntity();
                box.parseFrom(pbBox);
                boxList.add(box);
            }
        }

        return boxList;
    }

    /**
     * Same id filter as fetchBoxFrom, and each kept box is tagged with the given uid.
     */
    private List<SuperviseMemoBoxDeviceEntity> fetchSuperviseBoxFrom(List<MemoBox.MemoBoxSetting> pbBoxList,long uid) {
        List<SuperviseMemoBoxDeviceEntity> boxList = new ArrayList<SuperviseMemoBoxDeviceEntity>();

        if (pbBoxList != null && pbBoxList.size() > 0) {
            for (MemoBox.MemoBoxSetting pbBox : pbBoxList) {
                if (!pbBox.hasMemoBoxId() || pbBox.getMemoBoxId().size() != 6) {
                    LogUtils.d(LOG_TAG, String.format("invalid mac address %s",
                          pbBox.hasMemoBoxId() ? new String(Hex.encodeHex(pbBox.getMemoBoxId().toByteArray())) : ""));
                    continue;
                }
                SuperviseMemoBoxDeviceEntity box = new SuperviseMemoBoxDeviceEntity();
                box.parseFrom(pbBox);
                box.uid = uid;
                boxList.add(box);
            }
        }

        return boxList;
    }

    /**
     * Only boxes with at least one alarm get an entry, keyed by the device id string from
     * convertToDiviceId, and each list is sorted by BoxAlarm's natural order. There is no 6-byte
     * id check here, so the map can hold a key for a box that fetchBoxFrom dropped.
     */
    private Map<String, List<BoxAlarm>> fetchAlarmFrom(List<MemoBox.MemoBoxSetting> pbBoxList) {
        Map<String, List<BoxAlarm>> alarmMap = new HashMap<String, List<BoxAlarm>>();

        if (pbBoxList != null && pbBoxList.size() > 0) {
            for (MemoBox.MemoBoxSetting pbBox : pbBoxList) {
                List<MemoBox.AlarmSetting> pbAlarmList = pbBox.getAlarmListList();
                if (pbAlarmList == null || pbAlarmList.size() <= 0) continue;
                List<BoxAlarm> alarmList = new ArrayList<BoxAlarm>();

                String bleAddress = MemoDeviceUtils.convertToDiviceId(pbBox.getMemoBoxId().toByteArray());
                LogUtils.d(LOG_TAG, String.format("Download %s alarm num %d", bleAddress, pbAlarmList.size()));

                for (MemoBox.AlarmSetting pbAlarm : pbAlarmList) {
                	LogUtils.d(LOG_TAG, "fetchAlarmFrom, bleAddress="+bleAddress+", alarmid"+pbAlarm.getAlarmId()+" , synced="+pbBox.getSynced());
                    BoxAlarm alarm = new BoxAlarm();
                    alarm.parseFrom(bleAddress, pbAlarm);
                    alarmList.add(alarm);
                }

                Collections.sort(alarmList);
                alarmMap.put(bleAddress, alarmList);
            }
        }

        return alarmMap;
    }

    /**
     * Groups own records by device id, walking from last to first. A record whose opParam is
     * nonzero and differs from its own time edits the earlier record stamped opParam; if no such
     * record is in its group yet, it is added as a new record. The highest record time is saved
     * through MemoBoxCommon. Null or empty input returns null, not an empty map.
     */
    private Map<String, List<BoxRecord>> fetchRecordList(List<MemoBox.MemoBoxRecord> pbRecordList) {
        Map<String, List<BoxRecord>> map = null;
        if (pbRecordList != null && pbRecordList.size() > 0) {
            LogUtils.i(LOG_TAG, String.format("Download %d MemoBoxRecords", pbRecordList.size()));
            long maxMillisTime = pbRecordList.get(0).getMilliTime();
            map = new HashMap<String, List<BoxRecord>>();
            // Because the walk runs backwards, an edit finds its target only if the target comes
            // later in the list. For [A t=300, B t=200 write opParam=100, C t=100], C is added
            // first, B then replaces C, and A is added last.
            for (int i = pbRecordList.size() - 1; i >= 0; i--) {
                MemoBox.MemoBoxRecord pbRecord = pbRecordList.get(i);
                if (maxMillisTime < pbRecord.getMilliTime())
                    maxMillisTime = pbRecord.getMilliTime();
                String bleAddr = MemoDeviceUtils.convertToDiviceId(pbRecord.getMemoBoxId().toByteArray());

                List<BoxRecord> orderList = map.get(bleAddr);
                if (orderList == null) {
                    orderList = new ArrayList<BoxRecord>();
                    map.put(bleAddr.toString(), orderList);
                }

                if (pbRecord.getOpParam() != 0 && pbRecord.getMilliTime() != pbRecord.getOpParam()) {
                    BoxRecord record = updateRecord(orderList, pbRecord);
                    if (record != null) {
                        continue;
                    }
                }
                BoxRecord record = new BoxRecord();
                record.parseFrom(BaseApplication.mQQCore.mAccountManager.getUid(), pbRecord);
                orderList.add(record);
            }
            MemoBoxCommon.setMaxRecordMillisTime(maxMillisTime);
        }
        return map;
    }

    /**
     * Builds a friend's record list with the same backward walk and edit rules, then widens the
     * friend's stored time range and saves it. Null or empty input returns an empty list.
     */
    private List<BoxRecord> fetchRecordList(long uid, List<MemoBox.MemoBoxRecord> pbRecordList) {
        List<BoxRecord> list = null;
        if (pbRecordList != null && pbRecordList.size() > 0) {
            LogUtils.i(LOG_TAG, String.format("Download %d MemoBoxRecords", pbRecordList.size()));
            long maxMilliTime = pbRecordList.get(0).getMilliTime();
            long minMilliTime = pbRecordList.get(pbRecordList.size() - 1).getMilliTime();
            list = new ArrayList<BoxRecord>();

            boolean isFirstDownload = false;
            long start_time_millis = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendMilliTime(uid);
            // A stored start time of 0, or one above the batch's newest record (e.g. 5000 against
            // 4000), counts as a first download, and every new record is marked read at the
            // current second.
            if (start_time_millis == 0 || start_time_millis > maxMilliTime) {
                isFirstDownload = true;
            }

            for (int i = pbRecordList.size() - 1; i >= 0; i--) {
            	MemoBox.MemoBoxRecord pbRecord = pbRecordList.get(i);
                if (maxMilliTime < pbRecord.getMilliTime())
                    maxMilliTime = pbRecord.getMilliTime();
                if (minMilliTime > pbRecord.getMilliTime())
                    minMilliTime = pbRecord.getMilliTime();
                if (pbRecord.getOpParam() != 0 && pbRecord.getMilliTime() != pbRecord.getOpParam()) {
                    BoxRecord record = updateRecord(list, pbRecord);
                    if (record != null) {
                        continue;
                    }
                }
                BoxRecord record = new BoxRecord();
                record.parseFrom(uid, pbRecord);
                if (isFirstDownload) {
                    int ctime = (int) (System.currentTimeMillis() / 1000);
                    record.setReadTime(ctime);
                }
                list.add(record);
            }

            FriendInfoEntity friend = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid);
            if (friend != null) {
                if (maxMilliTime > friend.max_record_millis) {
                    friend.max_record_millis = maxMilliTime;
                }
                // The minimum moves only to a positive value that is older or fills an unset 0; a
                // friend at 0 receiving a batch minimum of 1000 gets 1000.
                if (minMilliTime > 0
                        && (minMilliTime < friend.min_record_millis || friend.min_record_millis == 0)) {
                    friend.min_record_millis = minMilliTime;
                }

                friend.saveToDB();
            }
        } else {
            list = new ArrayList<BoxRecord>();
        }
        return list;
    }

    /**
     * Searches from the end for the last record whose time equals pbRecord's opParam. A delete
     * removes and returns it, and the delete itself is not stored. A write replaces it in place
     * with pbRecord, keeping the old record's uid. Other operations or no match return null, so
     * the caller adds pbRecord as a new record.
     */
    private BoxRecord updateRecord(List<BoxRecord> recordList, MemoBox.MemoBoxRecord pbRecord) {
        BoxRecord record = null;
        if (recordList == null || recordList.size() == 0) {
            return record;
        }

        int pos = -1;
        for (int i = recordList.size() - 1; i >= 0; i--) {
            BoxRecord r = recordList.get(i);
            if (r.getMilliTime() == pbRecord.getOpParam()) {
                pos = i;
                break;
            }
        }

        if (pos >= 0) {
            if (pbRecord.getOp() == MemoBox.emRecordOperator.RO_DELETE) {
                record = recordList.remove(pos);
            } else if (pbRecord.getOp() == MemoBox.emRecordOperator.RO_WRITE) {
                LogUtils.d(LOG_TAG, String.format("[UpdateRecord] type-%d milli %d opparam %d displaytime %s",
                        pbRecord.getType().getNumber(), pbRecord.getMilliTime(), pbRecord.getOpParam(),
                        TimeUtils.getDateTime(pbRecord.getDisplayTime())));
                record = new BoxRecord();
                record.parseFrom(recordList.get(pos).getUid(), pbRecord);
                recordList.set(pos, record);
            }
        }
        return record;
    }

    /**
     * Only the send-timeout and socket-error codes count; handleMessageBefore uses this to skip
     * session checks for them.
     */
    public static boolean isTimeout(int retCode) {
        return retCode == SocketErrorConstant.NetErrorCode.sendTimeOut || retCode == SocketErrorConstant.NetErrorCode.socketError;
    }

    public void sendAlertFriend(long friend_uid) {
        // Type 14 messages reach the receiver through handleMessagePush, which starts the alert
        // service for that type.
        MemoBox.SendMsgReq.Builder reqBuilder = newSendMsgReq(14, friend_uid);
        byte[] data = reqBuilder.build().toByteArray();
        SendMsg msg = initMsg(111, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }


    /**
     * Command 180 has no case in onResp; the UI only gets the result code through notifyUI.
     */
    public void sendVoipReq(Voip.emCallCmd callCmd,String channelid,long  toUid){
    	Voip.VoipCallReq.Builder voipCallReqBuilder = Voip.VoipCallReq.newBuilder();
        voipCallReqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
        voipCallReqBuilder.setCmd(callCmd);
        voipCallReqBuilder.setChannelid(channelid);
        voipCallReqBuilder.setToUid(toUid);
        byte[] data = voipCallReqBuilder.build().toByteArray();
        
        SendMsg sendMsg = initMsg(180, BaseApplication.mQQCore.mAccountManager.getUid(),data);
        LogUtils.i(LOG_TAG, "sendVoipReq", "callCmd:"+ callCmd);
        
        send(sendMsg);
    }

    /**
     * Starts AlarmService with the jitter action, passing sender uid, message type, sender
     * nickname as title and message text as content.
     */
    private void handleMessagePush_alertFriend(MemoBox.MsgInfo pbMsg) {
        Intent intent = new Intent(BaseApplication.getContext(), AlarmService.class);
        intent.putExtra(BundleKeys.PushMsg.FROM_UID, pbMsg.getFromUid());
        intent.putExtra(BundleKeys.PushMsg.MSG_TYPE, pbMsg.getMsgType().getNumber());
        intent.putExtra("title", pbMsg.getFromNickname());
        intent.putExtra("content", pbMsg.getMsgText());
        intent.setAction(IntentAction.ALARMSERVICE.JITTER_ACTION);
        BaseApplication.getContext().startService(intent);
    }




    /**
     * Returns the call message as payload. A call request starts AlarmService with the calling
     * action and a JSON payload of sender uid, channel, command number and send time. The text is
     * prefixed with the friend's nickname when the caller is a known friend. A hangup marks the
     * channel false in the push manager's call queue.
     */
    private void handleCallFriendMsg(SendMsg msg, UIMessage resp, JalrafenMessage cmsgRsp) {
    	LogUtils.i(LOG_TAG,"handleCallFriendMsg: msg:"+msg+",ret:"+resp.code+",rsp:"+GsonUtils.getGson().toJson(cmsgRsp));
        if (resp.code == 0 && cmsgRsp != null) {
        	Voip.VoipCallMsg voipCallMsg = (Voip.VoipCallMsg) cmsgRsp.getBodyObj();
            if (voipCallMsg == null) {
            	LogUtils.i(LOG_TAG,"handleCallFriendMsg:rsp body is null");
            }else{
            	resp.obj = voipCallMsg;
            	LogUtils.i(LOG_TAG,"handleCallFriendMsg: voipCallMsg:"+GsonUtils.getGson().toJson(voipCallMsg));
            	if(voipCallMsg.getCmd() == Voip.emCallCmd.ECC_REQUEST){
            		Intent intent = new Intent(BaseApplication.getContext(), AlarmService.class);
            		intent.putExtra(BundleKeys.PushMsg.FROM_UID, voipCallMsg.getFromUid());
            		PushJsonDataInfo pushJsonInfo = new PushJsonDataInfo();
            		pushJsonInfo.setFrom_uid(voipCallMsg.getFromUid());
            		pushJsonInfo.setChannel_id(voipCallMsg.getChannelid());
            		pushJsonInfo.setCmd(voipCallMsg.getCmd().getNumber());
            		pushJsonInfo.setSend_time(voipCallMsg.getCtime());
            		intent.putExtra(BundleKeys.PushMsg.MSG_DATA, GsonUtils.getGson().toJson(pushJsonInfo));
            		FriendInfoEntity mFriendInfoEntity = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(voipCallMsg.getFromUid());
            		if(mFriendInfoEntity!=null)
            		{
            			intent.putExtra("content", mFriendInfoEntity.nick_name+mContext.getString(R.string.friend_is_calling));
            		}else
            		{
            			intent.putExtra("content", mContext.getString(R.string.friend_is_calling));
            		}
            		intent.setAction(IntentAction.ALARMSERVICE.CALLING_ACTION);
            		BaseApplication.getContext().startService(intent);
            	}else if(voipCallMsg.getCmd() == Voip.emCallCmd.ECC_HANGUP){
            		MemoBoxPushManager.getInstance().setCallQueue(voipCallMsg.getChannelid(),false);
            	}
            } 
        }
    }
    
    
    /**
     * Sent with uid 0 and a timeout 10000 above the default. Command 18 has no case in onResp.
     */
    public void sendVerifyCaptchaCode(String tel, String code) {
    	Account.VerifyCaptchaReq.Builder verifyCaptchaReqBuilder = Account.VerifyCaptchaReq.newBuilder();
        verifyCaptchaReqBuilder.setTel(tel);
        verifyCaptchaReqBuilder.setCaptcha(code);
        byte[] data = verifyCaptchaReqBuilder.build().toByteArray();
        SendMsg msg = initMsg(18, 0, data);
        msg.setTimeout(TcpSocketSender.MSG_TIMEOUT + 10000);
        send(msg);
    }
    
    /**
     * Like sendSuperviseMemoBox, plus an optional box id and the supervised uid. The force flag is
     * written only when true. SERIAL_NUM becomes the entity id in handleSuperviseMemoBoxRsp.
     */
    public void sendSuperviseMemoBoxReset(String memoboxSn,boolean isForceSupervise,byte[] memoboxID,long supervisedUid) {
    	MemoBox.SuperviseMemoBoxReq.Builder superviseMemoBoxBuilder = MemoBox.SuperviseMemoBoxReq.newBuilder();
    	superviseMemoBoxBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	superviseMemoBoxBuilder.setMemoBoxSn(memoboxSn);
    	if(isForceSupervise) {
    		superviseMemoBoxBuilder.setIsForceSupervise(isForceSupervise);
    	}
    	if(memoboxID != null) {
    		superviseMemoBoxBuilder.setMemoBoxId(ByteString.copyFrom(memoboxID));
    	}
    	superviseMemoBoxBuilder.setSupervisedUid(supervisedUid);
        byte[] data = superviseMemoBoxBuilder.build().toByteArray();
        SendMsg msg = initMsg(201, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.SERIAL_NUM,memoboxSn);
        send(msg);
    }
    
    /**
     * The serial number attribute comes back as the SuperviseMemoBoxEntity id; the force flag is
     * written only when true.
     */
    public void sendSuperviseMemoBox(String memoboxSn,boolean isForceSupervise) {
    	MemoBox.SuperviseMemoBoxReq.Builder superviseMemoBoxBuilder = MemoBox.SuperviseMemoBoxReq.newBuilder();
    	superviseMemoBoxBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	superviseMemoBoxBuilder.setMemoBoxSn(memoboxSn);
    	if(isForceSupervise) {
    		superviseMemoBoxBuilder.setIsForceSupervise(isForceSupervise);
    	}
        byte[] data = superviseMemoBoxBuilder.build().toByteArray();
        SendMsg msg = initMsg(201, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.SERIAL_NUM,memoboxSn);
        send(msg);
    }
    
    /**
     * handleQueryMemoBoxRsp returns the valid boxes of that uid as payload.
     */
    public void queryMemoBox(long uid) {
    	MemoBox.QueryMemoBoxReq.Builder queryMemoBoxBuilder = MemoBox.QueryMemoBoxReq.newBuilder();
    	queryMemoBoxBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	queryMemoBoxBuilder.setUid(uid);
        byte[] data = queryMemoBoxBuilder.build().toByteArray();
        SendMsg msg = initMsg(127, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }
    
    /**
     * The class name returns with the reply, whether it succeeds or fails.
     */
    public void querySimReq(String simIccid,String className) {
    	MemoBox.QuerySimReq.Builder querySimBuilder = MemoBox.QuerySimReq.newBuilder();
    	querySimBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	querySimBuilder.setSimIccid(simIccid);
        byte[] data = querySimBuilder.build().toByteArray();
        SendMsg msg = initMsg(202, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.CLASS_NAME, className);
        send(msg);
    }
    
    /**
     * uid and iccid are included only when nonzero or non-empty; the reply body is passed to the
     * UI unchanged.
     */
    public void createOrderReq(int paymentMethod, int productType, String iccid, long uid) {
    	Payment.CreateOrderReq.Builder createOrderReqBuilder = Payment.CreateOrderReq.newBuilder();
    	createOrderReqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	if(uid != 0) {
    		createOrderReqBuilder.setUid(uid);
    	}
    	if(!StringUtils.isEmpty(iccid)) {
    		createOrderReqBuilder.setIccid(iccid);
    	}
    	createOrderReqBuilder.setPaymentMethod(paymentMethod);
    	createOrderReqBuilder.setProductType(productType);
        byte[] data = createOrderReqBuilder.build().toByteArray();
        SendMsg msg = initMsg(220, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }
    
    public void queryOrderReq(String orderNo) {
    	Payment.QueryOrderReq.Builder queryOrderReqBuilder = Payment.QueryOrderReq.newBuilder();
    	queryOrderReqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	queryOrderReqBuilder.setOrderNo(orderNo);
        byte[] data = queryOrderReqBuilder.build().toByteArray();
        SendMsg msg = initMsg(221, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }
    
    /**
     * The class name returns with a successful reply, next to the parsed GSM info.
     */
    public void prepayOrderReq(String iccid, int prodectType, String className) {
    	Payment.PrepayOrderReq.Builder prepayOrderReqBuilder = Payment.PrepayOrderReq.newBuilder();
    	prepayOrderReqBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	prepayOrderReqBuilder.setIccid(iccid);
    	prepayOrderReqBuilder.setProductType(prodectType);
        byte[] data = prepayOrderReqBuilder.build().toByteArray();
        SendMsg msg = initMsg(222, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        msg.addAttribute(BundleKeys.CLASS_NAME, className);
        send(msg);
    }
    
    /**
     * Reports an alarm notification under command 115, which has no case in onResp.
     */
    public void sendAlarmNotifyReport(int alarmid, int nextAlarmTime, String memoboxID) {
    	StatsReport.AlarmNotifyReportReq.Builder alarmNotifyBuilder = StatsReport.AlarmNotifyReportReq.newBuilder();
    	alarmNotifyBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	alarmNotifyBuilder.setAlarmid(alarmid);
    	alarmNotifyBuilder.setMemoBoxId(ByteString.copyFrom(MemoDeviceUtils.convertToBinDeviceId(memoboxID)));
    	alarmNotifyBuilder.setNextAlarmTime(nextAlarmTime);
        byte[] data = alarmNotifyBuilder.build().toByteArray();
        SendMsg msg = initMsg(115, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }
    
    // 上报设备状态
    public void sendDeviceStatusReport(MemoBoxDeviceEntity entity) {
    	// Nothing is sent when the device has no status info. Otherwise battery, firmware version,
    	// id, device time, flag bits and uptime go out under command 128.
    	StatsReport.DeviceStatusReportReq.Builder builder = StatsReport.DeviceStatusReportReq.newBuilder();
    	UploadDevStatusEntry devInfo = entity.getDeviceStatusInfo();
    	if(devInfo != null) {
    		builder.setBattery(devInfo.getCurrent_bat())
    			.setSig(BaseApplication.mQQCore.mAccountManager.getSign())
    			.setFirmwareversion(entity.getVersion())
    			.setMemoBoxId(ByteString.copyFrom(MemoDeviceUtils.convertToBinDeviceId(entity.getDeviceId())))
    			.setDeviceTime(devInfo.getCurrent_time())
    			.setFlagbit(devInfo.getFlag_bit())
    			.setUptime(devInfo.getUptime());//开机时间
    		byte[] data = builder.build().toByteArray();
    		SendMsg msg = initMsg(128, BaseApplication.mQQCore.mAccountManager.getUid(), data);
    		send(msg);
    	}  	
    }
    
    /**
     * Reports push send and receive times under command 114, which has no case in onResp.
     */
    public void sendPushStatusReport(int sendTime, int recvTime) {
    	MemoBox.PushStatusReportReq.Builder pushStatusBuilder = MemoBox.PushStatusReportReq.newBuilder();
    	pushStatusBuilder.setSig(BaseApplication.mQQCore.mAccountManager.getSign());
    	pushStatusBuilder.setSendTime(sendTime);
    	pushStatusBuilder.setRecvTime(recvTime);
        byte[] data = pushStatusBuilder.build().toByteArray();
        SendMsg msg = initMsg(114, BaseApplication.mQQCore.mAccountManager.getUid(), data);
        send(msg);
    }
}
