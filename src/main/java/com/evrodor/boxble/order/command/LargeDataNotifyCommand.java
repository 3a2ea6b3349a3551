package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattDescriptor;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OTANotifyCallBack;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;

/**
 * 开启大包和OTA升级推送
 */
public class LargeDataNotifyCommand extends BaseCommand {

  private final OTANotifyCallBack otaCallback = new OTANotifyCallBack() {
    // Enabling only reports onComplete. Success and finish come from the enable result.
    @Override public void onOtaNotifyEnabled() {
      getListener().onComplete();
    }

    @Override public void onOtaNotifyDisabled() {
      getListener().onError(0);
      finish();
    }

    @Override public void onOtaNotifyDisableResult(BluetoothGattDescriptor descriptor) {
      getListener().onError(0);
      finish();
    }

    @Override public void onOtaNotifyEnableResult(BluetoothGattDescriptor descriptor) {
      getListener().onSuccess(true);
      finish();
    }
  };

  /**
   * 开启大包和OTA升级推送
   *
   * @param listener 监听
   */
  public LargeDataNotifyCommand(CommandListener<Boolean> listener) {
    super(listener, null);
  }

  @Override public void execute(BLEManager manager) {
    super.execute(manager);
    // This command writes no packets, so createCallBack returns null, and results come back only
    // through otaCallback.
    getBleManager().enableOtaNotify(otaCallback);
  }

  /**
   * 停止发送命令
   */
  @Override public void finish() {
    // Overrides the base finish to cancel the timer and drop the OTA notify callback. It runs after
    // success as well as after failure.
    cancelTimer();
    getBleManager().clearOtaNotifyCallBack();
  }

  @Override public OrderCallBack createCallBack() {
    return null;
  }
}
