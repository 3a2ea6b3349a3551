/*
 * Stand-in for the RongCloud IM client library (io.rong.imlib.RongIMClient): the connect
 * callback and error codes the app uses. Only the members the app calls.
 */
package io.rong.imlib;

public class RongIMClient {

	private static final RongIMClient sInstance = new RongIMClient();

	public static RongIMClient getInstance() {
		return sInstance;
	}

	public enum ErrorCode {
		UNKNOWN, RC_NET_UNAVAILABLE, RC_CONN_ID_REJECT
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode e);
	}

	public static abstract class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}
}
