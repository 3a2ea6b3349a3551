/*
 * Bound Android service that owns the BLE link to the box and turns its callbacks into connection
 * state, listener calls and broadcasts. onCreate builds the BLEManager with this service as both
 * status and notify callback. onStatusReady, onStatusError and onStatusChanged then set the
 * connected and connecting flags, and onStatusReady and onStatusChanged also call each registered
 * listener. onNotify parses each pushed message, rebroadcasts its type and acts further on types
 * 7, 9 and 10. release nulls the manager, so startConnect, disconnect and sendCommand have to run
 * before it.
 */
package com.evrodor.dingbox;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.BoxNotifyCallBack;
import com.evrodor.boxble.listener.StatusCallBack;
import com.evrodor.boxble.order.bean.BoxNotifyMsg;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.config.KeyContainer;
import com.evrodor.dingbox.processer.SyncRecordProcesser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DingBoxService extends Service implements BoxNotifyCallBack, StatusCallBack {
  private static final String TAG = DingBoxService.class.getSimpleName();

  private BLEManager bleManager;

  private boolean connected;
  private boolean connecting;
  /**
   * Listeners are only ever added, so one registered twice is called twice per event.
   */
  private List<BoxStatusListener> statusListeners = new ArrayList<>();
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  @Nullable @Override public IBinder onBind(Intent intent) {
    // Each bind gets a fresh binder whose only job is to hand back this service instance.
    return new BoxBinder();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override public void onCreate() {
    super.onCreate();
    bleManager = new BLEManager(this, DingOrderSupport.getInstance());
    bleManager.setStatusCallBack((StatusCallBack) this);
    bleManager.setBoxNotifyCallBack((BoxNotifyCallBack) this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  public final class BoxBinder extends Binder {
    public DingBoxService getService() {
      return DingBoxService.this;
    }
  }

  public void release() {

    this.connected = false;
    this.connecting = false;
    if (bleManager != null) {
      bleManager.release();
      this.bleManager = null;
    }
  }

  /**
   * Clears both flags; they are set again only when a BLEManager status callback arrives.
   */
  public void startConnect(){
    this.connected = false;
    this.connecting = false;
    bleManager.connect();
  }

  @Override public void onNotify(String data) {
    BoxNotifyMsg msg = BoxNotifyMsg.parse(data);
    Intent intent = new Intent();
    intent.setAction("dingboxmsg_push");
    intent.putExtra("type",msg.getNotifyType());
    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped state get the
    // broadcast too.
    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    sendBroadcast(intent);
    // The broadcast goes out for every type before this branch. Only types 7, 9 and 10 do more:
    // type 7 starts a record sync and types 9 and 10 write a preference.
    if (msg.getNotifyType() == 7) {
      //同步数据
      new SyncRecordProcesser(DingBoxService.this, new SyncRecordProcesser.SyncRecordListener() {
        @Override public void onSyncFailed(int code, int error) {
          logMessage("SyncRecordProcesser-onFail" + code + "--" + error);
        }

        @Override public void onSyncSuccess() {
          logMessage("SyncRecordProcesser-onSuccess");
        }
      }).start();

    } else if (msg.getNotifyType() == 9) {
      // Stores the current time at minute precision, in the dateFormat pattern, under the key from
      // batteryFormatLastTimeKey.
      LocalConfig.putStringPref(KeyContainer.batteryFormatLastTimeKey(),
          dateFormat.format(new Date(System.currentTimeMillis())));
    } else if (msg.getNotifyType() == 10) {
      LocalConfig.putIntPref(KeyContainer.batteryLevelKey(), 100);
    }
  }

  @Override
  public void onStatusChanged(int e) {

    connected = false;
    connecting = false;
    logMessage("onDisconnect...,errorCode = " + e);
    if (statusListeners == null || statusListeners.isEmpty()) {
      return;
    }
    for (BoxStatusListener listener : this.statusListeners) {
      listener.onDisconnected();
    }
  }

  @Override
  public void onStatusReady() {
    connected = true;
    connecting = false;
    logMessage("onConnectSuccess...");
    if (statusListeners == null || statusListeners.isEmpty()) {
      return;
    }
    for (BoxStatusListener listener : this.statusListeners) {
      listener.onConnectedListener();
    }
  }

  @Override
  public void onStatusError() {
    // Unlike the other two status callbacks, this one marks the link as connecting and calls no
    // listener.
    connecting = true;
    connected = false;
    logMessage("onConnectting...");
  }


  public boolean isConnected() {
    return connected;
  }

  public boolean isConnecting() {
    return connecting;
  }

  public void addStatusListener(BoxStatusListener listener) {
    statusListeners.add(listener);
  }

  public void disconnect() {
    this.connected = false;
    this.connecting = false;
    bleManager.disconnect();
  }

  public void sendCommand(BaseCommand cmd) {
    // The command runs against the current manager, which is null after release.
    cmd.execute(bleManager);
  }

  public BLEManager getBleManager() {
    return bleManager;
  }

  // Logging is disabled; messages are discarded.
  private void logMessage(String msg) {
  }

  public interface BoxStatusListener {

    void onDisconnected();

    void onConnectedListener();
  }
}
