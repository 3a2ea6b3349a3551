/*
 * Carries out the wheel's timer-task requests on the handler's thread: code 1000 redraws, 2000
 * starts a smooth scroll after a fling and 3000 reports the selected item.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {

  final WheelView wheelView;

  MessageHandler(WheelView wheelView) {
    this.wheelView = wheelView;
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 1000:
        wheelView.invalidate();
        break;

      case 2000:
        wheelView.smoothScroll(WheelView.ACTION.FLING);
        break;

      case 3000:
        wheelView.onItemSelected();
        break;

      default:
        break;
    }
  }
}
