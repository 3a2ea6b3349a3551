/*
 * Handles Register responses (command matched case-insensitively) for LoginObserver instances and
 * ignores other commands. Each UIMessage carries the command and code, plus the decoded
 * RegisterInfoRsp when there is one.
 */
package com.jalrafen.sdk.support.msgobserver.business;

import android.content.Context;

import com.jalrafen.protocol.login.Login;
import com.jalrafen.sdk.aidl.RevMsg;
import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.msgobserver.business.observer.LoginObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;

public class LoginBusiness extends BaseBusiness {

	public LoginBusiness(Context context) {
		super(context);
	}

	@Override
	public void onResp(int code, SendMsg msg_body, RevMsg rev) {
		if (msg_body.getServiceCmd().equalsIgnoreCase("Register")) {
			decodeRegisterInfo(code, msg_body, rev);
		}
	}

	/**
	 * 解析注册返回
	 * 
	 * @param msg_body
	 */
	private void decodeRegisterInfo(int code, SendMsg msg_body, RevMsg rev) {
		UIMessage msg = new UIMessage();
		msg.mCmd = msg_body.getServiceCmd();
		msg.code = code;
		// Only code 10 has its payload decoded; for any other code, or a failed decode, observers
		// still get the message with obj left unset.
		if (code == 10) {
			// The default instance is only the type prototype for decode's reflective parseFrom
			// call.
			Login.RegisterInfoRsp info = decode(rev.getWupBuffer(), Login.RegisterInfoRsp.getDefaultInstance());
			if (info == null) {
				LogUtils.d("", "decodeRegisterInfo info == null");
			} else {
				LogUtils.d("", "decodeRegisterInfo" + info.getMsg());
				msg.obj = info;
			}
		}
		notifyUI(code, msg);

	}

	@Override
	public Class<? extends SUIObserver> getUIResponseClass() {
		return LoginObserver.class;
	}

}
