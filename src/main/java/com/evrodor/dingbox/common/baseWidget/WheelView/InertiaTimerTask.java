/*
 * Runs one step of a fling on each timer tick: it moves the wheel's scroll offset by the current
 * velocity, slows the velocity and asks the wheel's handler to redraw. A non-looping wheel bounces
 * back at either end. Once the speed falls to 20 or below, it cancels the scheduled task and posts
 * the message that starts a smooth scroll to the nearest item.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

import java.util.TimerTask;

final class InertiaTimerTask extends TimerTask {

  final float velocity;
  final WheelView wheelView;
  float currentVelocity;

  InertiaTimerTask(WheelView wheelView, float initialVelocity) {
    super();
    this.wheelView = wheelView;
    // Sentinel meaning the fling velocity has not yet been copied in.
    currentVelocity = 2.1474836E+009F;
    velocity = initialVelocity;
  }

  @Override
  public final void run() {

    // first run: clamp the fling velocity to +/-2000
    if (currentVelocity == 2.1474836E+009F) {
      if (Math.abs(velocity) > 2000F) {
        if (velocity > 0.0F) {
          currentVelocity = 2000F;
        } else {
          currentVelocity = -2000F;
        }
      } else {
        currentVelocity = velocity;
      }
    }

    if (Math.abs(currentVelocity) >= 0.0F && Math.abs(currentVelocity) <= 20F) {
      wheelView.cancelFuture();
      wheelView.handler.sendEmptyMessage(2000);
      return;
    }
    // This is the pixel step for the tick: a velocity of 2000 moves 20 pixels and 150 moves 1.
    // Each tick brings the velocity 20 closer to zero, so a clamped 2000 fling makes 99 moving
    // ticks.
    int i = (int) ((currentVelocity * 10F) / 1000F);
    wheelView.totalScrollY = wheelView.totalScrollY - i;

    if (!wheelView.isLoop) {

      float itemHeight = wheelView.itemHeight;
      float top = (-wheelView.initPosition) * itemHeight;
      float bottom = (wheelView.getItemsCount() - 1 - wheelView.initPosition) * itemHeight;

      // Within 0.3 of an item from an edge, the edge is moved to the position before this step, so
      // the check below undoes the step.
      if (wheelView.totalScrollY - itemHeight * 0.3 < top) {
        top = wheelView.totalScrollY + i;
      } else if (wheelView.totalScrollY + itemHeight * 0.3 > bottom) {
        bottom = wheelView.totalScrollY + i;
      }

      // bounce back when scrolled past either end
      if (wheelView.totalScrollY <= top) {
        currentVelocity = 40F;
        wheelView.totalScrollY = (int) top;
      } else if (wheelView.totalScrollY >= bottom) {
        wheelView.totalScrollY = (int) bottom;
        currentVelocity = -40F;
      }

    }
    if (currentVelocity < 0.0F) {
      currentVelocity = currentVelocity + 20F;
    } else {
      currentVelocity = currentVelocity - 20F;
    }
    wheelView.handler.sendEmptyMessage(1000);

  }
}
