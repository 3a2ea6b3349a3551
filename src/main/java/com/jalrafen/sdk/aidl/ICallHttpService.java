/*
 * Binder interface with three calls. Stub is the serving side: onTransact checks the interface
 * token, unpacks the arguments in the order Proxy wrote them, calls the implementation and writes
 * the result. Proxy is the calling side: each method packs the token and arguments into a Parcel,
 * sends it with its transaction code, and reads back any exception and the result. asInterface
 * chooses which of the two a caller gets.
 */
package com.jalrafen.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallHttpService extends IInterface {

    public void onSetICallApplication(ICallApplication icall) throws RemoteException;

    public boolean sendMsg(SendMsg msg) throws RemoteException;

    public int test(int i) throws RemoteException;

    public static abstract class Stub extends Binder implements ICallHttpService {

        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.jalrafen.sdk.aidl.ICallHttpService";
        /**
         * Stub and Proxy dispatch by these codes, so caller and service must agree on each value.
         */
        static final int TRANSACTION_onSetICallApplication = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMsg = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_test = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Lets queryLocalInterface on this binder return this object within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallHttpService asInterface(IBinder obj) {
            // A null binder gives null. A binder in this process gives the Stub itself, so calls
            // run directly without parceling. Anything else is wrapped in a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICallHttpService) {
                return (ICallHttpService) iin;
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
            // Answers a query for the interface name with the descriptor.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onSetICallApplication: {
                data.enforceInterface(DESCRIPTOR);
                onSetICallApplication(ICallApplication.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_sendMsg: {
                data.enforceInterface(DESCRIPTOR);
                // A leading int says whether a SendMsg follows, matching Proxy's 1 or 0, so a null
                // message travels as 0 with no body.
                SendMsg msg = data.readInt() != 0 ? SendMsg.CREATOR.createFromParcel(data) : null;
                boolean result = sendMsg(msg);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_test: {
                data.enforceInterface(DESCRIPTOR);
                int result = test(data.readInt());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallHttpService {

            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSetICallApplication(ICallApplication icall) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(icall != null ? icall.asBinder() : null);
                    // Flags of 0 make the call wait for the reply.
                    mRemote.transact(TRANSACTION_onSetICallApplication, _data, _reply, 0);
                    // Rethrows any exception the service side wrote. writeNoException writes none.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean sendMsg(SendMsg msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_sendMsg, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching Stub's 1 or 0.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int test(int i) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(i);
                    mRemote.transact(TRANSACTION_test, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
