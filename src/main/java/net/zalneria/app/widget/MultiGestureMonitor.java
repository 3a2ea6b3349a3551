/*
 * Detects a three-finger upward swipe from a stream of touch events and then opens
 * SwitchEnvironmentActivity. The caller feeds each MotionEvent to onTouchEvent. That method counts
 * the fingers that are down in mode and records the three start points when the third finger
 * lands. It also updates the velocity on every move and tests for the swipe when a finger lifts
 * while three are down. It returns false every time, so it never consumes an event.
 */
package net.zalneria.app.widget;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import net.zalneria.app.ui.SwitchEnvironmentActivity;

public class MultiGestureMonitor {

	/**
	 * The distances below are in pixels, the unit of MotionEvent coordinates. BASE_VELOCITY is in
	 * pixels per second, matching computeCurrentVelocity(1000).
	 */
	private final int SUPPORT_FINGER_COUNTS = 3;
	
	private final int HORIZONTAL_SLIDE_OFFSET_DISTANCEY = 300;
	private final int HORIZONTAL_SLIDE_OFFSET_DISTANCEX = 160;
	private final int VERTICAL_SLIDE_OFFSET_DISTANCEY = 400;
	private final int VERTICAL_SLIDE_OFFSET_DISTANCEX = 80;
	private final float BASE_VELOCITY = 45.0f;
	// 三个手指按下时的坐标
	private float mOldx0, mOldx1, mOldx2;
	private float mOldy0, mOldy1, mOldy2;
	/**
	 * The number of fingers down: 1 on the first down, plus one for each extra pointer, minus one
	 * for each pointer up, and 0 when the gesture ends.
	 */
	private int mode;
	private VelocityTracker mVelocityTracker;
	private float mVelocityX0, mVelocityY0;
	private Context mContext;
	
	public MultiGestureMonitor(Context context)
	{
		mContext = context;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			} else {
				mVelocityTracker.clear();
			}
			mVelocityTracker.addMovement(event);
			// 默认第一个手指按下为模式1
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode += 1;
			// 只有当三个手指都按下时才读取各手指的起始坐标
			if (mode == SUPPORT_FINGER_COUNTS) {
				// If fewer than three pointers are present, getX or getY throws
				// IllegalArgumentException. The exception is printed, and the start values read
				// before it stay in place.
				try {
					mOldx0 = event.getX(0);
					mOldy0 = event.getY(0);
					mOldx1 = event.getX(1);
					mOldy1 = event.getY(1);
					mOldx2 = event.getX(2);
					mOldy2 = event.getY(2);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			if (mode == SUPPORT_FINGER_COUNTS) {
				try {
					event.getX(0);
					float newy0 = event.getY(0);
					event.getX(1);
					float newy1 = event.getY(1);
					event.getX(2);
					float newy2 = event.getY(2);
					// 三指上滑
					if ((mOldy0 - newy0) > VERTICAL_SLIDE_OFFSET_DISTANCEY
							&& (mOldy1 - newy1) > VERTICAL_SLIDE_OFFSET_DISTANCEY
							&& (mOldy2 - newy2) > VERTICAL_SLIDE_OFFSET_DISTANCEY
							&& Math.abs(mVelocityY0) > BASE_VELOCITY) {
						// Reached only when each finger has moved up more than 400 px. For
						// example, a finger that starts at y 1200 and lifts at y 750 has moved 450
						// px, which passes. The last measured vertical speed must also exceed 45
						// px/s in either direction.
						notifyCompleted();
					}
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
			}
			// The decrement comes after the check, so the finger that is lifting still counts as
			// one of the three.
			mode -= 1;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
				// A unit of 1000 makes the velocities pixels per second.
				mVelocityTracker.computeCurrentVelocity(1000);
				mVelocityX0 = mVelocityTracker.getXVelocity();
				mVelocityY0 = mVelocityTracker.getYVelocity();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = 0;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			// Clearing the start points means the next gesture cannot reuse coordinates from this
			// one.
			resetToInitValue();
			break;
		}
		return false;
	}
	
	private void notifyCompleted() {
		Intent intent = new Intent(mContext, SwitchEnvironmentActivity.class);
		mContext.startActivity(intent);
	}
	
	private void resetToInitValue() {
		mOldx0 = mOldx1 = mOldx2 = 0;
		mOldy0 = mOldy1 = mOldy2 = 0;
	}
}
