/*
 * Builds local-config key names for each box by appending the hwid of the first box in the
 * database, so different boxes get different battery keys.
 */
package com.evrodor.dingbox.config;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.data.db.BoxDBController;

public class KeyContainer {

    /**
     * Queries the database on every call; a null first box makes this throw NullPointerException.
     */
    public static String batteryFormatLastTimeKey() {
        return "localconfig_boxBatteryFormatLastTime" + BoxDBController.getInstance(DingApplication
                .getContext())
                .queryFirstBox().getHwid();
    }

    public static String batteryLevelKey() {
        return "localconfig_boxBatteryLevel" + BoxDBController.getInstance(DingApplication
                .getContext())
                .queryFirstBox().getHwid();
    }
}
