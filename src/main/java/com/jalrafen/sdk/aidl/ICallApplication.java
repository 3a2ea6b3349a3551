/*
 * Declares a one-method Binder interface, showToast with a string, along with its Stub and Proxy
 * so it can be called across processes. A service extends Stub and implements showToast. A client
 * passes the IBinder it receives to asInterface. In the same process that returns the Stub itself;
 * otherwise it returns a Proxy that marshals the string into a transaction, which the Stub's
 * onTransact decodes.
 */
package com.jalrafen.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallApplication extends IInterface {

	public void showToast(String content) throws RemoteException;

	public static abstract class Stub extends Binder implements ICallApplication {

		private static final String DESCRIPTOR = "com.jalrafen.sdk.aidl.ICallApplication";
		static final int TRANSACTION_showToast = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ICallApplication asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Finds the object attached in the Stub constructor; it is found only when the binder
			// lives in this process, so calls then skip marshalling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ICallApplication && iin != null) {
				return (ICallApplication) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_showToast: {
				// Checks the token written by Proxy.writeInterfaceToken, so a parcel meant for
				// another interface is rejected before the string is read.
				data.enforceInterface(DESCRIPTOR);
				showToast(data.readString());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICallApplication {

			private IBinder mRemote;

			Proxy(IBinder mRemote) {
				this.mRemote = mRemote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void showToast(String content) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(content);
					// Flags 0 makes this call wait for the reply; readException then rethrows any
					// exception the remote side wrote.
					mRemote.transact(TRANSACTION_showToast, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
