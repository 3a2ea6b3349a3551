/*
 * Passes the vertical velocity of each fling to the wheel's scrollBy and consumes the event; every
 * other gesture keeps the default handling.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class LoopViewGestureListener extends GestureDetector.SimpleOnGestureListener {

  final WheelView wheelView;

  LoopViewGestureListener(WheelView view) {
    super();
    wheelView = view;
  }

  @Override
  public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    wheelView.scrollBy(velocityY);
    return true;
  }
}
