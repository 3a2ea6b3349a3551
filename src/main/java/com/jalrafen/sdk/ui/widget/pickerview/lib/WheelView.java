/*
 * Draws a vertical picker over a WheelAdapter, with rows TEXT_SIZE * 2 pixels tall. The row at
 * currentItem is painted in the middle in valueTextColor, and its neighbours in itemsTextColor. A
 * drag accumulates in dragOffset, which shifts the drawn rows; past half a row it moves back one
 * row and currentItem steps through setCurrentItem. setCurrentItem wraps or clamps the index and
 * tells changing listeners only on a real change. Scrolling listeners hear a start on a gesture's
 * first move and a finish on up or cancel. Without an adapter nothing is drawn and touches are
 * refused.
 */
package com.jalrafen.sdk.ui.widget.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: the current item is drawn in the middle, visibleItems rows in all. Dragging
 * moves the selection one row per item height; with cyclic the ends wrap around.
 */
public class WheelView extends View {

    /** Text size of the rows in pixels */
    public int TEXT_SIZE = 40;

    private WheelAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private int itemsTextColor = Color.GRAY;
    private int valueTextColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private float lastY;
    /**
     * Pixels the rows are shifted from rest; a move keeps it within half a row, and lifting the
     * finger resets it to 0.
     */
    private float dragOffset;
    /**
     * True from a gesture's first move to its up or cancel, so each start and finish is reported
     * once.
     */
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * currentItem keeps its old value when the adapter changes.
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * Height depends on this count, so a new measure pass is requested rather than only a redraw.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setItemsTextColor(int color) {
        itemsTextColor = color;
        invalidate();
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // With no adapter or no items the call is ignored and currentItem keeps its value.
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // Wraps in both directions: with 10 items, -1 becomes 9 and 12 becomes 2.
            index = ((index % count) + count) % count;
        } else {
            // Clamps instead: with 10 items, -1 becomes 0 and 12 becomes 9.
            index = Math.max(0, Math.min(count - 1, index));
        }
        // Listeners get the old and new index only on a real change, so a clamped step at an end
        // reports nothing.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /**
     * Row height is twice the text size, 80 px at the default of 40.
     */
    private int getItemHeight() {
        return TEXT_SIZE * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for visibleItems rows, 400 px for 5 rows of 80, but resolveSize yields to an exact
        // or smaller at-most size from the parent.
        int height = resolveSize(getItemHeight() * visibleItems, heightMeasureSpec);
        int width = resolveSize(TEXT_SIZE * 4, widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f + dragOffset;
        paint.setTextSize(TEXT_SIZE);
        // Draws one more row than visible on each side, rows -3 to 3 for 5 visible, so a row
        // sliding in during a drag appears before it reaches the edge.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // Uses the same wrap as setCurrentItem, so the rows above item 0 show the last
                // items.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            paint.setColor(i == 0 ? valueTextColor : itemsTextColor);
            // drawText takes a baseline, so adding TEXT_SIZE / 3 lowers each row to sit about
            // centred in its slot; at height 400, row 1 lands near 200 + 80 + 13.
            canvas.drawText(text, getWidth() / 2f, centerY + i * itemHeight + TEXT_SIZE / 3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true on down is what makes the following move and up events reach this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                // Moving the finger down gives a positive delta and brings earlier items toward
                // the middle.
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                int itemHeight = getItemHeight();
                // With 80 px rows, an offset of 50 passes 40, becomes -30 and currentItem drops by
                // one. A fast move can step several rows in one event. At a non-cyclic end the
                // index stays clamped while the offset still wraps.
                while (dragOffset > itemHeight / 2f) {
                    dragOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                while (dragOffset < -itemHeight / 2f) {
                    dragOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps the rows back to rest on the chosen item; there is no fling or settling
                // animation.
                dragOffset = 0;
                invalidate();
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
