/*
 * Bound service that lets other components send messages through the ICallHttpService binder:
 * onCreate builds a MessageManager from the application context, sendMsg hands messages to it, and
 * onDestroy releases it.
 */
package com.jalrafen.sdk.support.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalrafen.sdk.aidl.ICallApplication;
import com.jalrafen.sdk.aidl.ICallHttpService;
import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.support.net.http.MessageManager;

public class HttpService extends Service {

    private MessageManager mManager = null;

    ICallHttpService.Stub mBinder = new ICallHttpService.Stub() {

        @Override
        public void onSetICallApplication(ICallApplication icall)
                throws RemoteException {
        }

        @Override
        public boolean sendMsg(SendMsg msg) throws RemoteException {
            boolean result = false;
            if(mManager != null) {
                mManager.SendMsg(msg);
                result = true;
            }

            return result;
        }

        @Override
        public int test(int i)  throws RemoteException{
            return 0;
        }


    };

    @Override
    public void onCreate() {
        super.onCreate();

        mManager = new MessageManager(getApplicationContext());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mManager.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;

    }
}
