/*
 * Turns on characteristic notifications through BLEManager.enableCharNotify and reports the
 * outcome as a Boolean. The callback maps an enable result to success, and a disable or a disable
 * result to error 0. It finishes in each of those cases, while onNotifyEnabled only calls
 * onComplete. No order is written, so createCallBack returns null and the base class gets a null
 * order.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattDescriptor;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.CharNotifyCallBack;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;

/**
 * 开启特征通知
 */
public class NotifyCommand extends BaseCommand {

  private final CharNotifyCallBack notifyCallback = new CharNotifyCallBack() {
    @Override public void onNotifyEnabled() {
      getListener().onComplete();
    }

    @Override public void onNotifyDisabled() {
      getListener().onError(0);
      finish();
    }

    @Override public void onNotifyDisableResult(BluetoothGattDescriptor descriptor) {
      getListener().onError(0);
      finish();
    }

    @Override public void onNotifyEnableResult(BluetoothGattDescriptor descriptor) {
      getListener().onSuccess(true);
      finish();
    }
  };

  /**
   * 设置通知
   *
   * @param listener 监听
   */
  public NotifyCommand(CommandListener<Boolean> listener) {
    super(listener, null);
    // Sets the timeout of 10000 for the timer that finish later cancels.
    setTimeout(10000L);
  }

  @Override public void execute(BLEManager manager) {
    super.execute(manager);
    getBleManager().enableCharNotify(notifyCallback);
  }

  /**
   * 停止发送命令
   */
  @Override public void finish() {
    // Overrides the base finish to cancel the timer and drop the notify callback. It runs after
    // success as well as after failure.
    cancelTimer();
    getBleManager().clearCharNotifyCallBack();
  }

  @Override public OrderCallBack createCallBack() {
    return null;
  }
}
