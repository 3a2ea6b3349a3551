package com.evrodor.dingbox.common.baseWidget.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Vertical wheel picker: shows the adapter's items around the selected one; dragging or flinging
 * scrolls it and it settles on an item, reported to the OnItemSelectedListener.
 */
public class WheelView extends View {

  public enum ACTION {
    CLICK, FLING, DAGGLE
  }

  private static final int VISIBLE_ITEMS = 5;

  Handler handler;
  OnItemSelectedListener onItemSelectedListener;
  boolean isLoop = true;
  int totalScrollY;
  float itemHeight;
  int initPosition;

  private WheelAdapter adapter;
  private final GestureDetector gestureDetector;
  private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  private ScheduledFuture<?> future;
  private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
  private float previousY;
  private int selectedItem;

  public WheelView(Context context) {
    this(context, null);
  }

  public WheelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    float density = context.getResources().getDisplayMetrics().density;
    paintCenter.setTextSize(18 * density);
    paintCenter.setColor(Color.BLACK);
    paintCenter.setTextAlign(Paint.Align.CENTER);
    paintOuter.setTextSize(16 * density);
    paintOuter.setColor(Color.GRAY);
    paintOuter.setTextAlign(Paint.Align.CENTER);
    itemHeight = 40 * density;
    handler = new MessageHandler(this);
    gestureDetector = new GestureDetector(context, new LoopViewGestureListener(this));
    gestureDetector.setIsLongpressEnabled(false);
  }

  public final void setCyclic(boolean cyclic) {
    isLoop = cyclic;
  }

  public final void setOnItemSelectedListener(OnItemSelectedListener listener) {
    this.onItemSelectedListener = listener;
  }

  public final void setAdapter(WheelAdapter adapter) {
    this.adapter = adapter;
    invalidate();
  }

  public final WheelAdapter getAdapter() {
    return adapter;
  }

  public final void setCurrentItem(int currentItem) {
    this.initPosition = currentItem;
    this.selectedItem = currentItem;
    totalScrollY = 0;
    invalidate();
  }

  public final int getCurrentItem() {
    return selectedItem;
  }

  public int getItemsCount() {
    return adapter != null ? adapter.getItemsCount() : 0;
  }

  /** Index under the centre line for the present scroll position. */
  private int positionAt(int scrollY) {
    int count = getItemsCount();
    if (count == 0) {
      return 0;
    }
    int change = Math.round(scrollY / itemHeight);
    int pos = initPosition + change;
    if (isLoop) {
      pos = ((pos % count) + count) % count;
    } else {
      pos = Math.max(0, Math.min(count - 1, pos));
    }
    return pos;
  }

  public void cancelFuture() {
    if (future != null && !future.isCancelled()) {
      future.cancel(true);
      future = null;
    }
  }

  void smoothScroll(ACTION action) {
    cancelFuture();
    if (executor.isShutdown()) {
      return;
    }
    int offset = 0;
    if (action == ACTION.FLING || action == ACTION.DAGGLE) {
      float rest = ((totalScrollY % itemHeight) + itemHeight) % itemHeight;
      offset = (int) (rest > itemHeight / 2.0F ? itemHeight - rest : -rest);
    }
    future = executor.scheduleWithFixedDelay(new SmoothScrollTimerTask(this, offset), 0, 10, TimeUnit.MILLISECONDS);
  }

  protected final void scrollBy(float velocityY) {
    cancelFuture();
    future = executor.scheduleWithFixedDelay(new InertiaTimerTask(this, velocityY), 0, 5, TimeUnit.MILLISECONDS);
  }

  protected final void onItemSelected() {
    selectedItem = positionAt(totalScrollY);
    if (onItemSelectedListener != null) {
      postDelayed(new OnItemSelectedRunnable(this), 200L);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (executor.isShutdown()) {
      executor = Executors.newSingleThreadScheduledExecutor();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    cancelFuture();
    executor.shutdownNow();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    setMeasuredDimension(width, (int) (itemHeight * VISIBLE_ITEMS));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int count = getItemsCount();
    if (count == 0) {
      return;
    }
    float centerY = getHeight() / 2.0F;
    float offset = ((totalScrollY % itemHeight) + itemHeight) % itemHeight;
    int base = positionAt((int) (totalScrollY - offset));
    for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
      int pos = base + i;
      if (isLoop) {
        pos = ((pos % count) + count) % count;
      } else if (pos < 0 || pos >= count) {
        continue;
      }
      float y = centerY + i * itemHeight - offset;
      Paint paint = Math.abs(y - centerY) < itemHeight / 2 ? paintCenter : paintOuter;
      Object item = adapter.getItem(pos);
      canvas.drawText(String.valueOf(item), getWidth() / 2.0F, y - (paint.descent() + paint.ascent()) / 2, paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean fling = gestureDetector.onTouchEvent(event);
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        cancelFuture();
        previousY = event.getRawY();
        break;
      case MotionEvent.ACTION_MOVE:
        float dy = previousY - event.getRawY();
        previousY = event.getRawY();
        totalScrollY = (int) (totalScrollY + dy);
        if (!isLoop) {
          float top = -initPosition * itemHeight;
          float bottom = (getItemsCount() - 1 - initPosition) * itemHeight;
          totalScrollY = (int) Math.max(top, Math.min(bottom, totalScrollY));
        }
        invalidate();
        break;
      default:
        if (!fling) {
          smoothScroll(ACTION.DAGGLE);
        }
        break;
    }
    return true;
  }
}
