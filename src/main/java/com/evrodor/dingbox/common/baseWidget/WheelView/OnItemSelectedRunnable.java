/*
 * When run, passes the wheel's current position to its listener, and does nothing if no listener
 * is set.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

final class OnItemSelectedRunnable implements Runnable {

  final WheelView wheelView;

  OnItemSelectedRunnable(WheelView wheelView) {
    this.wheelView = wheelView;
  }

  @Override
  public final void run() {
    if (wheelView.onItemSelectedListener != null) {
      wheelView.onItemSelectedListener.onItemSelected(wheelView.getCurrentItem());
    }
  }

}
