/*
 * Callback that receives the position a wheel has settled on.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

public interface OnItemSelectedListener {

  void onItemSelected(int index);
}
