/*
 * Facade over CommonBusiness: each public request method forwards to an inherited method and adds
 * at most a fixed argument. The manager is itself the common business, and onDestroy does nothing,
 * so destroying it releases no state.
 */
package com.jalrafen.sdk.support.msgobserver;

import android.content.Context;

import com.jalrafen.protocol.memobox.Account;
import com.jalrafen.protocol.memobox.Voip;
import com.jalrafen.sdk.support.msgobserver.business.BaseBusiness;
import com.jalrafen.sdk.support.msgobserver.business.CommonBusiness;

/**
 * 业务请求的入口：服务器请求都由 CommonBusiness 发出，回包也交给它处理
 */
public class BusinessManager extends CommonBusiness implements Manager {

	/** getBaseBusiness 的业务类型：通用业务 */
	public static final int BUSINESS_COMMON = 1;

	public BusinessManager(Context ctx) {
		super(ctx);
	}

	/**
	 * Returns this only for BUSINESS_COMMON; any other type gives null, so callers must check the
	 * result.
	 */
	public BaseBusiness getBaseBusiness(int type) {
		return type == BUSINESS_COMMON ? this : null;
	}

	public void queryUserInfo(String accountid) {
		queryUser(accountid);
	}

	public void queryUserInfo(long uid) {
		queryUser(uid);
	}

	public void downloadMemoRecordLog(long minMilliTime, long maxMilliTime, long uid) {
		downloadRecordLog(minMilliTime, maxMilliTime, uid);
	}

	public void sendCallFriend(Voip.emCallCmd callCmd, String channelid, long toUid) {
		sendVoipReq(callCmd, channelid, toUid);
	}

	public void sendFindPasswordGetCaptcha(String tel) {
		// Fixes the captcha type to password reset; other captcha types cannot be requested
		// through this method.
		sendGetCaptcha(tel, Account.emCaptchaType.CT_RESET_PASSWORD);
	}

	@Override
	public void onDestroy() {
	}
}
