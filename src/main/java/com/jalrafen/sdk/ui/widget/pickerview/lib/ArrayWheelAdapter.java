/*
 * Serves the elements of a list to a wheel as strings via String.valueOf. It holds the list by
 * reference, so later changes to that list show through.
 */
package com.jalrafen.sdk.ui.widget.pickerview.lib;

import java.util.ArrayList;

public class ArrayWheelAdapter<T> implements WheelAdapter {
    /**
     * Used when no length is given; it is not derived from the items.
     */
    private static final int DEFAULT_LENGTH = 4;

    private final ArrayList<T> items;
    private final int length;

    public ArrayWheelAdapter(ArrayList<T> items, int length) {
        this.items = items;
        this.length = length;
    }

    public ArrayWheelAdapter(ArrayList<T> items) {
        this(items, DEFAULT_LENGTH);
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public String getItem(int index) {
        // Out-of-range indexes give null, which WheelView skips when drawing.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return String.valueOf(items.get(index));
    }

    @Override
    public int getMaximumLength() {
        return length;
    }
}
