/*
 * Decodes a hex notification string from the control box into a type and a time in milliseconds.
 * It also keeps a copy of the time formatted to the minute.
 */
package com.evrodor.boxble.order.bean;

import com.evrodor.boxble.utils.BLETools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 控制盒notification 消息
 */

public class BoxNotifyMsg {

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private int notifyType;
    private long time;
    private String formatTime;


    public BoxNotifyMsg(int notifyType,long time) {
        this.time = time;
        this.formatTime = dateFormat.format(new Date(time));
        this.notifyType = notifyType;
    }

    public static BoxNotifyMsg parse(String hexString) {
        BoxNotifyMsg boxNotifyMsg = null;
        // Any string without the "1106" prefix returns null.
        if (hexString.startsWith("1106")) {
            String typeStr = hexString.substring(4, 6);
            // The type is the third byte, read as hex, so "0A" gives 10.
            int type = Integer.valueOf(typeStr, 16);
            // Only type 08 carries no timestamp and gets the phone's current time. Other types
            // read four bytes of seconds at characters 6 to 14 and scale them by 1000L to
            // milliseconds.
            if (typeStr.equals("08")) {
                // 类型08使用当前时间
                boxNotifyMsg = new BoxNotifyMsg(type, System.currentTimeMillis());
            } else {
                // 其他类型带有时间(秒)
                long time = BLETools.hexToInt(hexString.substring(6, 14)) * 1000L;
                boxNotifyMsg = new BoxNotifyMsg(type, time);
            }
        }
        return boxNotifyMsg;
    }


    public int getNotifyType() {
        return notifyType;
    }

    @Override
    public String toString() {
        return "BoxNotifyMsg{" +
                "notifyType=" + notifyType +
                ", time=" + time +
                ", formatTime='" + formatTime + '\'' +
                '}';
    }
}
