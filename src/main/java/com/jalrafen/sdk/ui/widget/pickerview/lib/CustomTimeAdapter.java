/*
 * Wheel adapter of times stepping by interval from basetime minus timespan to basetime plus
 * timespan. getItemValue gives an index's signed offset, getItem formats basetime plus that
 * offset, and getIndex maps a time back to an index.
 */
package com.jalrafen.sdk.ui.widget.pickerview.lib;

import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

public class CustomTimeAdapter implements WheelAdapter {

    private int timespan;//时间范围，单位秒
    private int interval;//时间间隔，单位秒
    private int basetime;//基准时间，0点零分的秒数


    /**
     * interval must be non-zero, because the item count and the item values both divide by it.
     */
    public CustomTimeAdapter(int basetime,int timespan,int interval) {
        this.basetime=basetime;
        this.timespan = timespan;
        this.interval = interval;
    }

    @Override
    public String getItem(int index) {
        return TimeUtils.getTime(basetime+getItemValue(index));
    }

    /*根据时间获取Index*/
    public int getIndex(int time) {
        int sec=(time-basetime)%AppConstants.TimeSecondsInterval.DAY;
        int index=(sec+timespan)/interval;
        return index;
    }

    /*根据index获取数值*/
    public int getItemValue(int index) {
        int value;
        if (index >= 0 && index < getItemsCount()) {
            // E.g. timespan 3600 and interval 900 give 9 items: index 0 gives -3600, index 4 gives
            // 0 and index 8 gives 3600, while getIndex(basetime+900) returns 5.
            value = (-(timespan/interval)+index)*interval;
        } else {
            LogUtils.e("CustomTimeAdapter", "index out ,index:" + index);
            value=-999999999;
        }
        return value;
    }

    @Override
    public int getItemsCount() {
        return timespan/interval*2+1;
    }

    @Override
    public int getMaximumLength() {
        return 20;
    }
}
