/*
 * Names the string keys used to put and read values in Android Bundle and Intent extras, plus a
 * few int codes for push notifications and geofences; sender and receiver must use the same
 * constant for a value to be found. Nested interfaces scope keys by feature, yet some strings
 * repeat across them: DEVICE_ID and Geofence.DEVICE_ID are both "bleAddress", and TITLE equals
 * PushMsg.FriendJitter.TITLE, so each pair addresses the same extra in one Bundle.
 */
package com.jalrafen.sdk.core.constants;

public interface BundleKeys {

    String EMAIL = "email";
    String UID = "uid";
    String VERIFY_CODE = "verify_code";
    String TAG = "tag";
    String TITLE_LEFT = "title_left";
    String OLD_PASSWORD = "old_password";
    String FRIEND = "friend";
    String POSITION = "position";
    String SHOW_CAMERA_TIP = "show_camera_tip";
    String CLASS_NAME = "class_name";
    String USER = "user";
    String LEFT_TITLE = "left_title";
    /**
     * "msg_type" differs from PushMsg.MSG_TYPE "args__msg_type", so the two keys never read each
     * other's value.
     */
    String MSGTYPE = "msg_type";
    String DIALOG_CONTENT = "dialog_content";
    String DIALOG_BUTTON = "dialog_button";
    /**
     * The key text is "bleAddress", not "device_id".
     */
    String DEVICE_ID = "bleAddress";
    String DEVICE_TYPE = "device_type";
    String MEMOBOX_ID = "memobox_id";
    String PRODUCTTYPE = "producttype";
    String GEOFENCE = "geofence";
    String GEOFENCE_NAME = "geofence_name";
    String GEOFENCE_TRANS = "geofence_trans";
    String IMAGE = "image";
    String GSM_INFO = "gsm_info";
    String RENAME_TYPE = "rename_type";
    String SERIAL_NUM = "serial_num";
    String RESULT = "result";
    String ICCID = "iccid";
    String RECORDID = "record_id";
    String SUPERVISEMEMOBOX = "supervisememobox";
    String EXPIREDTIME = "expiredtime";
    String AFTER_REDEEM = "after_redeem";
    String RECORD = "record";
    String DEVICE = "device";
    String ALARM = "alarm";
    String DIALOG_TYPE = "dialog_type";
    String DIALOG_TITLE = "dialog_title";
    String DIALOG_COMMIT = "dialog_commit";
    String DIALOG_CANCLE = "dialog_cancle";
    String RECORD_LIST = "recordList";
    String FROM_ACTIVITY = "from_activity";
    String FINISH_PAY_ACTIVITY = "finish_pay_activity";
    String ORDER_STATUS = "order_status";
    String VISITORS_HAS_DATA = "visitors_has_data";
    String ORDERNO = "orderno";
    String SETTING_TYPE = "setting_type";
    String UPDATE_ALARM_TOBOX = "update_alarm_tobox";
    String MSGREQ = "msgreq";
    String NAME = "name";
    String PUSH_DIALOG = "push_dialog";
    String WEB_URL = "web_url";
    String ISNORSP = "isNoRsp";
    String BOX_DAY = "box_day";
    String TITLE = "title";
    String DIALOG_CANCELABLE_FLAG = "dialog_cancel_flag";
    String SPLASH_VIEW_PAGER_ACTIVITY__IS_GUEST_LOGIN_PROMPT = "is_guest_login_prompt";

    interface Alarm {
        String ALARMID = "alarm_id";

        interface Service {
            String REQUEST_CODE = "request_code";
            String POSTPONEALARM = "postponeAlarm";
            String INTERVALMILLIS = "intervalMillis";
            String TRIGGERATMILLIS = "triggeratmillis";
            String TRIGGER_AT_SECONDS = "trigger_at_seconds";
            String NEXT_ALARM_TIME = "next_alarm_time";
            String IS_ALARM_DEADLINE = "is_alarm_deadline";
            String FAILED_UPDATE_COUNT = "failed_update_count";
            String SUCCESS_UPDATE_COUNT = "success_update_count";
        }
    }


    /**
     * Push message keys carry an "args__" prefix that keeps them apart from the top-level keys.
     */
    interface PushMsg {
        String FROM_UID = "args__from_uid";
        String CHANNEL_ID = "args__channel_id";
        String MSG_DATA = "args__msg_data";
        String MSG_TYPE = "args__msg_type";

        /**
         * String.hashCode is fixed by the Java specification, so this value is the same on every
         * run and device, but as a method call it is not a compile-time constant: it is computed
         * at class initialization and cannot be used as a switch case label.
         */
        int REQUEST_CODE = "Jalrafen".hashCode(); //待定

        /**
         * Group ids 1 and 2 and message types 101 and 102 are separate number ranges and are not
         * compared with each other.
         */
        int GROUP_ID_MSGS = 1;          //消息通知
        int GROUP_ID_CALL = 2;          //一键通话通知

        int MSG_TYPE__MY_CALL = 101;    //拨通其他人的呼叫
        int MSG_TYPE__CALL_ME = 102;    //收到的来电

        interface FriendJitter {
            String TITLE = "title";
            String CONTENT = "content";
        }
    }

    interface Geofence {
        String GEOFENCE_ID = "geofence_id"; //对象的唯一id
        String DEVICE_ID = "bleAddress"; //对象的设备id
        String GEOFENCE__HANDLER_CLASS_NAME = "geofence__alert_handler_class_name";
        String GEOFENCE__REQUEST_ID = "geofence__request_id";
        String GEOFENCE__MAP_ID = "geofence__map_id";
        String GEOFENCE__DEVICE_ID = "geofence__device_id";

        /**
         * Map provider ids are 3 and 1, not consecutive, so compare against these constants rather
         * than assuming an order.
         */
        int GEOFENCE__MAP_ID__AMAP = 3;
        int GEOFENCE__MAP_ID__GMAP = 1;
    }
}
