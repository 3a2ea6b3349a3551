/*
 * Holds one static socket sender configured to reach the SDK server host, with SSL enabled on the
 * same host. The plain and SSL ports come from string resources. init must run before sendToTcp,
 * which only queues the message on that sender.
 */
package com.jalrafen.sdk.support.net.tcp;

import android.content.Context;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.support.net.tcp.socket.engine.SocketConfigure;
import com.jalrafen.sdk.support.net.tcp.socket.engine.TcpSocketSender;

public class TcpSender {
	public static TcpSocketSender mMessageSender = null;

	public static void init(Context context) {
		mMessageSender = new TcpSocketSender();
		SocketConfigure socketConfigure = new SocketConfigure();
		socketConfigure.serverAddress = SDKSetting.SERVER_HOST_NAME;
		// parseInt throws NumberFormatException if the port resource is not a decimal integer.
		socketConfigure.port = Integer.parseInt(context.getResources()
				.getString(R.string.tcp_port));
		socketConfigure.useSSL = true;
		socketConfigure.sslAddress = SDKSetting.SERVER_HOST_NAME;
		socketConfigure.sslPort = Integer.parseInt(context.getResources()
				.getString(R.string.ssl_tcp_port));
		mMessageSender.init(socketConfigure);
	}

	public static void sendToTcp(SendMsg sendMsg) {
		mMessageSender.addQueuePackage(sendMsg);
	}
}
