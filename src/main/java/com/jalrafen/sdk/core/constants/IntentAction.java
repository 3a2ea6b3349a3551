package com.jalrafen.sdk.core.constants;

import com.jalrafen.sdk.support.service.MessageService;

/**
 * @Title: IntentAction.java
 * @Package com.jalrafen.sdk.core.constants
 */
public class IntentAction {
    /**
     * Shared prefix: BROADCAST and the geofence notification action append to it, e.g.
     * "com.jalrafen.action.geofence.broadcast".
     */
    private static final String BASE_ = "com.jalrafen.action.";
    public static final String DELETE_DEVICE                  = "delete_device";
    public static final String WATIACCEPT_GPRS_ACTION = "com.jalrafen.project.ui.WatiAcceptGPRSActivity";
    public static class BROADCAST{
        public static final String GEOFENCE_BROADCAST_ACTION      = BASE_ + "geofence.broadcast";
    }

    public final static class NOTIFICATION{
        /**
         * Hides the outer BASE_, so PUSH_SERVER becomes "com.jalrafen.action.NOTIFICATION_PUSH".
         * PUSH_CLIENT starts with that value, so match these actions with equals, not startsWith.
         */
        private static final String BASE_                         = IntentAction.BASE_ + "NOTIFICATION_";

        /**
         * 系统推送的通知 (包含设备通知)
         */
        public static final String PUSH_SERVER                   = BASE_ + "PUSH";
        /**
         * 系统发送到本地的通知
         */
        public static final String PUSH_CLIENT                   = BASE_ + "PUSH_CLIENT";
        public static final String ALARM_NOTIFICATION_ACTION      = "com.jalrafen.project.service.AlarmServiceExtra.Noti";
        public static final String REFILL_NOTIFICATION_ACTION= "com.jalrafen.project.service.RefillReminder.Noti";
        /**
         * Uses the outer prefix directly, giving "com.jalrafen.action.geofence.notification"
         * without NOTIFICATION_.
         */
        public static final String ACTION_GEOFENCE_NOTIFICATION = IntentAction.BASE_ + "geofence.notification";
        /**
         * Built from MessageService's class name at class load, so moving or renaming that class
         * changes this action, and it is not inlined as a constant.
         */
        public static final String MESSAGE_NOTIFICATION_ACTION= MessageService.class.getName() + ".notification";

    }

    public final static class LOGIN{
        /**
         * The system generates a activity transition dialog when the visitor logs into a new account
         */
        public static final String VISITOR_ACCOUNT_CHANGE_DIALOG  = "visitor_account_change_dialog";
    }

    public static class ALARMSERVICE {
        public static final String ALARM_ACTION = "AlarmService";
        public static final String JITTER_ACTION = "com.jalrafen.project.service.Jitter";
        public static final String REFILL_ACTION = "com.jalrafen.project.service.RefillReminder";
        public static final String CALLING_ACTION = "com.jalrafen.project.service.calling";
    }
}
