/*
 * Process-wide singleton that binds DingBoxService and keeps the bound instance and the current
 * BoxInfo for other screens. connect stores the listener and starts an auto-creating bind.
 * BoxServiceConn then takes the service from the binder and reports onBindSuccess. getService
 * returns null until that callback has run, and unbind releases the service's BLE resources before
 * unbinding.
 */
package com.evrodor.dingbox;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evrodor.dingbox.data.bean.BoxInfo;

public class BoxManager {
  private static final String TAG = BoxManager.class.getSimpleName();
  private static BoxManager instance;
  private Context context;
  private BoxServiceConn serviceConn = null;
  private DingBoxService service;
  private LauchSDKListener listener;
  private BoxInfo boxInfo;

  private BoxManager(Context context) {
    this.context = context;
  }

  /**
   * Not synchronized. Only the first call's context matters, and it is reduced to the application
   * context so the static instance doesn't hold an Activity.
   */
  public static BoxManager getInstance(Context context) {
    if (instance == null) {
      if (context instanceof Application) {
        instance = new BoxManager(context);
      } else {
        instance = new BoxManager(context.getApplicationContext());
      }
    }
    return instance;
  }

  public void connect(LauchSDKListener listener) {
    this.listener = listener;
    bindDingService();
  }

  public BoxInfo getBoxInfo() {
    return boxInfo;
  }

  public void setBoxInfo(BoxInfo boxInfo) {
    this.boxInfo = boxInfo;
  }

  public interface LauchSDKListener {
    void onBindStart();

    void onBindSuccess();
  }

  private void bindDingService() {
    listener.onBindStart();
    serviceConn = new BoxServiceConn();
    Intent intent = new Intent(context, DingBoxService.class);
    context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
  }


  /**
   * Does nothing before the service has connected. Afterwards it clears the reference, so a second
   * call does nothing.
   */
  public void unbind() {
    if (service != null) {
      service.release();
      context.unbindService(serviceConn);
      service = null;
    }
  }

  public DingBoxService getService() {
    return service;
  }

  public class BoxServiceConn implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
      service = ((DingBoxService.BoxBinder) boundService).getService();
      listener.onBindSuccess();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // unbind has already cleared the service when it was released there.
      if (service != null) {
        service.stopSelf();
      }
      service = null;
    }
  }
}
