/*
 * Supplies a wheel with its item count, its items by position and the position of a given item.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

public interface WheelAdapter<T> {

  int getItemsCount();

  T getItem(int index);

  int indexOf(T obj);

}
