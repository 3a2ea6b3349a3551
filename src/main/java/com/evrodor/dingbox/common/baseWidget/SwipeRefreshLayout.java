/*
 * A pull-to-refresh container that holds a header view and one content view and shifts both down
 * together when the user drags downward past the touch slop. onInterceptTouchEvent decides when a
 * downward drag starts. onTouchEvent turns the damped drag distance into offsets and header
 * progress callbacks. On release it either animates to the refresh position and reports onRefresh,
 * or animates back to rest. currentOffsetTop, the header's top edge, is shared by the touch
 * handlers, the animators and onLayout, which places both children from it; originalOffsetTop is
 * set on measure, so measuring must happen before any drag or animation.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * 下拉刷新控件，对外提供一个OnRefreshListener，用于通知调用者什么时候触发了刷新，
 * 并提供了方法来告诉刷新控件什么时候刷新结束， 继承该控件的View要求有且仅有一个child View。
 */
public class SwipeRefreshLayout extends ViewGroup {
  private static final String TAG = SwipeRefreshLayout.class.getSimpleName();
  /**
   * Marks that no finger is being tracked; set after an up or cancel event.
   */
  private static final int INVALID_POINTER = -1;

  private View targetView;
  /**
   * isAnimating blocks all touch handling while an animator runs; hasMeasured being false makes
   * the next onMeasure recompute the rest offset.
   */
  private boolean isBeingDragged, refreshing, hasMeasured = false, isAnimating;
  private BaseRefreshHeaderLayout headerView;
  /**
   * currentOffsetTop is the header's current top in pixels; originalOffsetTop is its hidden rest
   * position, the negative header height.
   */
  private int touchSlop, originalOffsetTop, currentOffsetTop;
  private OnRefreshListener refreshListener;
  /**
   * Whether the end of the refresh animation should call refreshListener; set anew by each
   * setRefreshingWithNotify call that changes state.
   */
  private boolean notifyListener;
  /**
   * 能触发"刷新"的最小下拉距离，单位为像素
   */
  private float refreshTriggerDistance = -1;
  /**
   * Caps, in pixels, how far beyond refreshTriggerDistance the pull still moves the views.
   */
  private float maxDragDistance = -1;
  private static float MAX_DRAG_DISTANCE_DIP = 80;
  private static float REFRESHING_POSITION_DIP = 20;
  private float initialMotionY;
  private int activePointerId;

  public SwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    final ViewConfiguration configuration = ViewConfiguration.get(context);
    touchSlop = configuration.getScaledTouchSlop();
    setClipToPadding(false);
    setClipChildren(false);
    addHeader(new DefaultRefreshHeaderLayout(context));
    // On a density of 2 this gives a 40 px trigger distance and a 160 px extra drag cap.
    refreshTriggerDistance = REFRESHING_POSITION_DIP * getResources().getDisplayMetrics().density;
    maxDragDistance = MAX_DRAG_DISTANCE_DIP * getResources().getDisplayMetrics().density;
  }

  /**
   * Notify the widget that refresh state has changed.
   * Do not call this when refresh is triggered by a swipe gesture.
   *
   * @param refreshing Whether or not the view should show refresh progress.
   */
  public void setRefreshing(boolean refreshing) {
    // A programmatic refresh animates the header but never calls the listener.
    this.setRefreshingWithNotify(refreshing, false);
  }

  /**
   * 设置自定义的Header
   */
  public void setRefreshHeader(BaseRefreshHeaderLayout refreshHeader) {
    this.removeHeaders();
    this.addHeader(refreshHeader);
    // The next onMeasure resets the rest offset to the new header's height.
    hasMeasured = false;
  }

  /**
   * Set the listener to be notified when a refresh is triggered.
   */
  public void setOnRefreshListener(OnRefreshListener listener) {
    refreshListener = listener;
  }

  /**
   * Notify the widget that refresh state has changed.
   * Do not call this when refresh is triggered by a swipe gesture.
   *
   * @param refreshing       Whether or not the view should show refresh progress.
   * @param notifyListeners  Whether or not to notify the listeners of a state change.
   */
  public void setRefreshingWithNotify(boolean refreshing, boolean notifyListeners) {
    // A call with the current state does nothing, so it starts no duplicate animation or callback.
    if (this.refreshing != refreshing) {
      notifyListener = notifyListeners;
      this.refreshing = refreshing;
      if (this.refreshing) {
        animateToRefreshPosition(false);
      } else {
        headerView.onRefreshComplete();
        animateOffsetToStartPosition();
      }
    }
  }

  /**
   * 添加Header
   */
  private void addHeader(BaseRefreshHeaderLayout header) {
    // The header spans the full width at its own height.
    LayoutParams params = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    headerView = header;
    addView(headerView, params);
  }

  private void removeHeaders() {
    // Drops child views that are headers and clears the field, so a new header must be added
    // before touch or layout code uses headerView again.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child instanceof BaseRefreshHeaderLayout) {
        removeView(child);
      }
    }
    headerView = null;
  }

  /**
   * Header滑动到初始位置
   */
  private void animateOffsetToStartPosition() {
    isAnimating = true;
    // we will use property api instead of animation
    final ValueAnimator resetAnimator = ValueAnimator.ofObject(new IntEvaluator() {
      @Override
      public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int value = super.evaluate(fraction, startValue, endValue);
        setTargetOffsetTopAndBottom(value);
        return value;
      }
    }, currentOffsetTop, originalOffsetTop);
    resetAnimator.setDuration(400);
    resetAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        headerView.onReset();
        // Reading back the header's real top keeps the stored offset in step with its position
        // once the animation ends.
        currentOffsetTop = headerView.getTop();
        isAnimating = false;
      }
    });
    resetAnimator.start();
  }

  /**
   * Header滑动到刷新位置
   *
   * @param skipRefreshCallback 是否跳过Header的刷新回调和refreshListener回调
   */
  private void animateToRefreshPosition(final boolean skipRefreshCallback) {
    // A header top of 0 shows the header flush with the top edge and pushes the content down by
    // the header height.
    int targetTop = 0;
    final int duration = 200;
    isAnimating = true;
    ValueAnimator slideUpAnimator = ObjectAnimator.ofObject(new IntEvaluator() {
      @Override
      public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int value = super.evaluate(fraction, startValue, endValue);
        setTargetOffsetTopAndBottom(value);
        return value;
      }
    }, currentOffsetTop, targetTop);
    slideUpAnimator.setDuration(duration);
    slideUpAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Callbacks fire only if still refreshing when the slide ends, so a setRefreshing(false)
        // during the animation suppresses them.
        if (refreshing) {
          if (!skipRefreshCallback) {
            headerView.onReleased();
            // notifyListener is true after a user pull and false after setRefreshing.
            if (refreshListener != null && notifyListener) {
              refreshListener.onRefresh();
            }
          }
        }
        currentOffsetTop = headerView.getTop();
        isAnimating = false;
      }
    });
    slideUpAnimator.start();
  }

  /**
   * 检查是否继续滑动
   */
  public boolean canChildScrollUp() {
    // Before API 14, a list counts as scrolled if its first visible item is not position 0 or its
    // first child sits above the top padding; other views use scrollY.
    if (Build.VERSION.SDK_INT < 14) {
      if (targetView instanceof AbsListView) {
        final AbsListView absListView = (AbsListView) targetView;
        return absListView.getChildCount() > 0
            && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
            .getTop() < absListView.getPaddingTop());
      } else {
        return targetView.getScrollY() > 0;
      }
    } else {
      // Direction -1 asks whether the content can still scroll toward its top.
      return ViewCompat.canScrollVertically(targetView, -1);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // While refreshing, events are never intercepted, so the content scrolls normally.
    if (refreshing) {
      return false;
    }
    ensureTarget();
    final int action = MotionEventCompat.getActionMasked(event);
    if (!isEnabled() || isAnimating || canChildScrollUp()) {
      return false;
    }
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        activePointerId = MotionEventCompat.getPointerId(event, 0);
        isBeingDragged = false;
        final float initialDownY = getMotionEventY(event, activePointerId);
        // -1 means the pointer id was not found in this event.
        if (initialDownY == -1) {
          return false;
        }
        initialMotionY = initialDownY;
      }
      break;

      case MotionEvent.ACTION_MOVE: {
        if (activePointerId == INVALID_POINTER) {
          Log.e(TAG, "Got ACTION_MOVE event but don't have an active pointer id.");
          return false;
        }

        final float y = getMotionEventY(event, activePointerId);
        if (y == -1) {
          return false;
        }
        final float yDiff = y - initialMotionY;
        // Only a downward move beyond the slop starts a drag; returning true then routes the rest
        // of the gesture to onTouchEvent.
        if (yDiff > touchSlop && !isBeingDragged) {
          isBeingDragged = true;
        }
      }
      break;

      case MotionEventCompat.ACTION_POINTER_UP:
        onSecondaryPointerUp(event);
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        isBeingDragged = false;
        activePointerId = INVALID_POINTER;
        break;
    }
    return isBeingDragged;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final int action = MotionEventCompat.getActionMasked(event);
    // Returning false on ACTION_DOWN here means no further events of that gesture reach this
    // method.
    if (!isEnabled() || isAnimating || canChildScrollUp()) {
      return false;
    }
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        // set current pointer id
        activePointerId = MotionEventCompat.getPointerId(event, 0);
        // measure the distance from event to top of view(exactly, the position of initial down)
        final float initialDownY = getMotionEventY(event, activePointerId);
        if (initialDownY == -1) {
          return false;
        }
        initialMotionY = initialDownY;
      }
        break;

      case MotionEvent.ACTION_MOVE: {
        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
        if (pointerIndex < 0) {
          Log.e(TAG, "Got ACTION_MOVE event but have an invalid active pointer id.");
          return false;
        }
        final float y = MotionEventCompat.getY(event, pointerIndex);
        // Moving above the starting point leaves the views where they are.
        if (y < initialMotionY) {
          return false;
        }
        // we downscale input to create a drag effect
        final float downY = (y - initialMotionY) * 0.5f + originalOffsetTop;
        final float pullRate = Math.min(1f, downY / refreshTriggerDistance);
        final float extraExceed = Math.min(downY - refreshTriggerDistance, maxDragDistance);
        final float extraPullRate = Math.max(0, extraExceed / refreshTriggerDistance);
        // cappedPull equals downY up to trigger plus maxDragDistance and stops there; with trigger
        // 40 and cap 160, downY 90 gives 40 + 50 = 90 and downY 300 gives 40 + 160 = 200.
        final float cappedPull = pullRate * refreshTriggerDistance + extraPullRate * refreshTriggerDistance;

        // downY in [originalOffsetTop, 0): the header is still partly hidden
        if (!refreshing && downY >= originalOffsetTop && downY < 0) {
          // Reports the share of the header revealed; downY -40 with a rest of -60 gives (1 -
          // 0.667) * 100 = 33.
          headerView.onPullDistance((int) ((1 - downY / originalOffsetTop) * 100f));
          setTargetOffsetTopAndBottom((int) cappedPull);
        } else if (downY > 0 && downY < refreshTriggerDistance) {
          headerView.onPullDistance(100);
          headerView.onStateChanged((int) (pullRate * 100f));
          setTargetOffsetTopAndBottom((int) cappedPull);
        } else if (downY > refreshTriggerDistance) {
          // Past the trigger the header shows full progress on every move, but the refresh itself
          // starts only on release.
          headerView.onStateChanged(100);
          headerView.onRefreshing();
          setTargetOffsetTopAndBottom((int) cappedPull);
        }
      }
        break;

      case MotionEventCompat.ACTION_POINTER_DOWN: {
        final int index = MotionEventCompat.getActionIndex(event);
        // A newly pressed finger takes over tracking.
        activePointerId = MotionEventCompat.getPointerId(event, index);
      }
        break;

      case MotionEventCompat.ACTION_POINTER_UP:
        onSecondaryPointerUp(event);
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        if (activePointerId == INVALID_POINTER) {
          if (action == MotionEvent.ACTION_UP) {
            Log.e(TAG, "Got ACTION_UP event but don't have an active pointer id.");
          }
          return false;
        }
        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
        // Release uses the same damped formula; a refresh starts only when downY is strictly
        // greater than the trigger distance.
        final float downY = (MotionEventCompat.getY(event, pointerIndex) - initialMotionY) * 0.5f + originalOffsetTop;
        isBeingDragged = false;
        if (downY > refreshTriggerDistance) {
          if (refreshing) {
            // Already refreshing: the header slides back to the refresh position without repeating
            // callbacks.
            animateToRefreshPosition(true);
          } else {
            // A user pull passes notify true, so onRefresh fires when the slide ends.
            setRefreshingWithNotify(true, true);
          }
        } else {
          if (!refreshing) {
            animateOffsetToStartPosition();
          } else {
            animateToRefreshPosition(true);
          }
        }
        activePointerId = INVALID_POINTER;
        return false;
      }
    }
    // Returning true claims the gesture so later events keep arriving here.
    return true;
  }

  /**
   * 下拉时候产生间距
   */
  private void setTargetOffsetTopAndBottom(int currentUpperBound) {
    if (targetView != null) {
      // Offsets are applied as deltas from currentOffsetTop, so both children move by the same
      // amount; bringToFront keeps the header drawn above the content.
      targetView.offsetTopAndBottom(currentUpperBound - currentOffsetTop);
      headerView.bringToFront();
      headerView.offsetTopAndBottom(currentUpperBound - currentOffsetTop);
      currentOffsetTop = headerView.getTop();
    }
  }

  private void onSecondaryPointerUp(MotionEvent ev) {
    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
    final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
    if (pointerId == activePointerId) {
      // This was our active pointer going up. Choose a new
      // active pointer and adjust accordingly.
      final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
      activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (targetView == null) {
      ensureTarget();
    }
    if (targetView == null) {
      // With no content child nothing is measured.
      return;
    }

    measureChildren(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (!hasMeasured) {
      hasMeasured = true;
      int headerHeight = headerView.getMeasuredHeight();
      // This runs on the first measure and after a new header is set. The header starts hidden exactly its own height above
      // the top edge, and this value is the rest position for every later reset.
      originalOffsetTop = currentOffsetTop = -headerHeight;
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    final int width = getMeasuredWidth();
    final int height = getMeasuredHeight();
    int headerWidth = headerView.getMeasuredWidth();
    int headerHeight = headerView.getMeasuredHeight();
    if (ensureTarget()) {
      // The content top is currentOffsetTop plus the header height, so at rest it sits at the top
      // edge and at the refresh position it is pushed down by one header height; the header is
      // centred horizontally.
      targetView.layout(getPaddingLeft(), currentOffsetTop + headerHeight, getPaddingLeft() + width - getPaddingLeft() - getPaddingRight(),
          currentOffsetTop + height - getPaddingTop() - getPaddingBottom() + headerHeight);
      headerView.layout((width / 2 - headerWidth / 2), currentOffsetTop, (width / 2 + headerWidth / 2), currentOffsetTop + headerHeight);
    }
  }

  private boolean ensureTarget() {
    // The first child that is not the header becomes the content and stays cached; false only when
    // there is no such child.
    if (targetView == null) {
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        if (!child.equals(headerView)) {
          targetView = child;
          return true;
        }
      }
      return false;
    }
    return true;
  }

  private float getMotionEventY(MotionEvent event, int activePointerId) {
    final int index = MotionEventCompat.findPointerIndex(event, activePointerId);
    // -1 is returned when the pointer id is absent from the event.
    if (index < 0) {
      return -1;
    }
    return MotionEventCompat.getY(event, index);
  }

  /**
   * 定义一个刷新时候的回调，在这里加载数据之后，在正确的地方调用setRefreshing(false)用于反馈刷新的结束
   */
  public interface OnRefreshListener {
    /**
     * Called once the release slide ends while still refreshing; the implementer then calls
     * setRefreshing(false).
     */
    void onRefresh();
  }

}
