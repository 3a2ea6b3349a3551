/*
 * Eases the wheel toward a target offset on each timer tick, moving a tenth of the remaining
 * distance, at least one pixel, and asking for a redraw. When at most one pixel remains, or a
 * non-looping wheel would reach either end, it cancels the scheduled task and posts the
 * item-selected message.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

import java.util.TimerTask;

final class SmoothScrollTimerTask extends TimerTask {

  final WheelView wheelView;
  int distance;
  int realTotalOffset;
  int realOffset;

  SmoothScrollTimerTask(WheelView wheelView, int distance) {
    super();
    this.wheelView = wheelView;
    this.distance = distance;
    // Sentinel meaning distance is copied in on the first run.
    realTotalOffset = Integer.MAX_VALUE;
    realOffset = 0;
  }

  @Override
  public final void run() {
    if (realTotalOffset == Integer.MAX_VALUE) {
      realTotalOffset = distance;
    }
    // A distance of 50 moves 5, then 4 of the remaining 45. Below 10 the step rounds to 0, so one
    // pixel in the remaining direction is used instead.
    realOffset = (int) ((float) realTotalOffset * 0.1F);

    if (realOffset == 0) {
      if (realTotalOffset < 0) {
        realOffset = -1;
      } else {
        realOffset = 1;
      }
    }

    if (Math.abs(realTotalOffset) <= 1) {
      wheelView.cancelFuture();
      wheelView.handler.sendEmptyMessage(3000);
    } else {
      wheelView.totalScrollY = wheelView.totalScrollY + realOffset;
      if (!wheelView.isLoop) {
        float itemHeight = wheelView.itemHeight;

        float top = -wheelView.initPosition * itemHeight;
        float bottom = (wheelView.getItemsCount() - 1 - wheelView.initPosition) * itemHeight;

        if (wheelView.totalScrollY <= top || wheelView.totalScrollY >= bottom) {
          wheelView.totalScrollY = wheelView.totalScrollY - realOffset;
          wheelView.cancelFuture();
          wheelView.handler.sendEmptyMessage(3000);
          return;
        }
      }
      wheelView.handler.sendEmptyMessage(1000);
      realTotalOffset = realTotalOffset - realOffset;
    }
  }
}
