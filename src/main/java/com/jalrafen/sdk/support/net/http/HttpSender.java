/*
 * Binds to the HTTP service and forwards outgoing messages to it through its AIDL interface.
 * Messages sent before the binding completes are held in a static list and replayed in order once
 * the connection arrives. All state is static and shared by every caller, with the interface
 * reference and the list guarded by the list's lock. init must run for the binding to start.
 */
package com.jalrafen.sdk.support.net.http;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import com.jalrafen.sdk.aidl.ICallHttpService;
import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.support.service.HttpService;

public class HttpSender {
	private static final String TAG = HttpSender.class.getSimpleName();
	private static ICallHttpService mICallHttpService = null;
	private static final List<SendMsg> mPendingMsgs = new ArrayList<SendMsg>();

	public static void init(Context context) {
		Intent intent = new Intent(context, HttpService.class);
		intent.setAction("com.jalrafen.sdk.core.app.HttpService.start");
		context.bindService(intent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private static ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			List<SendMsg> pending;
			synchronized (mPendingMsgs) {
				// Only the first binder is stored while a reference is already held.
				if (mICallHttpService == null) {
					mICallHttpService = ICallHttpService.Stub.asInterface(service);

				}
				// Copies and clears the list under the lock, then sends outside it so remote calls
				// never hold the lock.
				pending = new ArrayList<SendMsg>(mPendingMsgs);
				mPendingMsgs.clear();
			}
			for (SendMsg msg : pending) {
				sendToService(msg);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mICallHttpService = null;

		}

	};

	public static void sendToService(SendMsg sendMsg) {
		synchronized (mPendingMsgs) {
			// While unbound, including after a disconnect cleared the reference, messages are
			// queued for the next connection.
			if (mICallHttpService == null) {
				mPendingMsgs.add(sendMsg);
				return;
			}
		}
		if (mICallHttpService != null) {
			try {
				// On a RemoteException the trace is printed and the message is not retried.
				mICallHttpService.sendMsg(sendMsg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}
}
