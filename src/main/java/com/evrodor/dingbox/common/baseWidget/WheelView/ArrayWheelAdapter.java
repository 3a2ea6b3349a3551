/*
 * Adapts an ArrayList to the WheelAdapter interface for a WheelView, so the item count, the item
 * at a position and the position of a value are all read straight from the list.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

import java.util.ArrayList;

public class ArrayWheelAdapter<T> implements WheelAdapter {

    private ArrayList<T> items;//内容列表
    private int length;

    //constructor

    public ArrayWheelAdapter(ArrayList<T> items, int length) {
        this.items = items;
        this.length = length;
    }

    public ArrayWheelAdapter(ArrayList<T> items) {
        this(items, 4);
    }

    /**
     * An index outside the list yields an empty string instead of throwing.
     */
    @Override
    public Object getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return "";
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public int indexOf(Object o) {
        return this.items.indexOf(o);
    }

}
