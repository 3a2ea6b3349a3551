/*
 * Gets the sent message together with the reply, so one observer can tell which request a reply
 * answers.
 */
package com.jalrafen.sdk.support.msgobserver;

import com.jalrafen.sdk.aidl.RevMsg;
import com.jalrafen.sdk.aidl.SendMsg;

/**
 * 网络回包的接收者：code 为本地结果码，revMsg 为服务器回包（超时等时为 null）
 */
public interface SObserver {
	void onResp(int code, SendMsg sendMsg, RevMsg revMsg);
}
