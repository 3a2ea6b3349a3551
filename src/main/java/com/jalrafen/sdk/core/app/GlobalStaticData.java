/*
 * Process-wide static holder for one alarm entity shared between screens, plus three int constants
 * numbered 0 to 2.
 */
package com.jalrafen.sdk.core.app;

import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;

public class GlobalStaticData {

    public static final int WEEKEND_FRAGMENT = 0;
    public static final int NEXTDAT_FRAGMENT = 1;
    public static final int ONCE_FRAGMENT = 2;

    /**
     * Static, so it lives as long as the process and stays null until set.
     */
    private static BoxAlarmEntity boxAlarmEntity;

    public static BoxAlarmEntity getBoxAlarmEntity() {
        return boxAlarmEntity;
    }

    public static void setBoxAlarmEntity(BoxAlarmEntity boxAlarmEntity) {
        GlobalStaticData.boxAlarmEntity = boxAlarmEntity;
    }
}
