/*
 * Groups the app's fixed codes into nested interfaces, so every field is implicitly public, static
 * and final, and since each is a literal or constant expression it is inlined at compile time
 * wherever used. Values are meant to be compared only within their own nested interface, because
 * several groups reuse the same numbers, such as 1 and 2 twice inside Supervise and 0xA in both
 * RevMsgCode and MemoBoxCmd.
 */
package com.jalrafen.sdk.core.constants;

public interface AppConstants {

    interface CMD {
        String Register = "Register";
    }

    /**
     * Network type codes run from 0 for no network to 5 for cable.
     */
    interface NetType {
        int NONE = 0;
        int WIFI = 1;
        int G2 = 2;
        int G3 = 3;
        int G4 = 4;
        int CABLE = 5;
    }

    /**
     * Fixed identity values for the guest: uid 1 and sign "1".
     */
    interface GuestUser {
        long uid = 1;
        String sign = "1";
    }

    interface Valid {
        int PASSWORD_LENGTH = 6;
        int NICKNAME_LEN = 50;
    }


    interface PackageName {
        String GOOGLE_PLAY_SERVICES = "com.google.android.gms";
    }

    /**
     * Two code sets share this interface: status codes 1 to 5, and waiting codes 1 and 2 that
     * reuse those numbers, so a value's meaning depends on which set the caller reads.
     */
    interface Supervise {
        // 正常
        int SUPERVISE_SETTING = 1;
        // 已经被监护设置 错误提示语
        int MSS_SUPERVISED_ALREADYLY = 2;
        int MSS_BINDED_BY_OTHER = 3;
        // 等待对方接受 错误提示语
        int MSS_WAIT_TO_ACCEPT = 4;
        // 已经被别人监护，但是这障碍不监护 提示语
        int SS_SUPERVISED_BUT_UNAVAILABLE = 5;

        // 等待对方同意
        int WAITING_ACCEPTING = 1;
        // 等待对方同意超时
        int WAITING_ACCEPT_TIMEOUT = 2;


        /**
         * The four TYPE codes are distinct: GPRS uses 0 and 2, friend uses 1 and 3, so within each
         * kind the accepted code is the waiting code plus 2.
         */
        int TYPE_GPRS_WAITING = 0;
        int TYPE_GPRS_ACCEPT = 2;

        int TYPE_FRIEND_WAITING = 1;
        int TYPE_FRIEND_ACCEPT = 3;

    }

    /**
     * Durations in seconds: DAY is 86400, TWODAY 172800 and WEEK 604800.
     */
    interface TimeSecondsInterval {
        int DAY = 24 * 60 * 60;
        int TWODAY = 2 * DAY;
        int WEEK = 7 * DAY;
    }

    interface TimeSpecial {
        /**
         * 365*24*60*60*10 is 315360000 seconds, ten 365-day years, which stays within int range,
         * so the product does not overflow.
         */
        int DISABLE_TIME = 365 * 24 * 60 * 60 * 10;
        /**
         * Bounds of plus and minus 3*3600 = 10800 seconds, three hours either way.
         */
        int MAX_TIME_DIFF = 3 * 3600;
        int MIN_TIME_DIFF = -3 * 3600;
    }

    interface RenameType {
        int MY_NAME = 0;
        int FRIEND_TAG_NAME = 1;
        int DEVICE_NAME = 2;
        int FRIEND_DEVICE_NAME = 3;
    }

    interface RevMsgCode {
        /**
         * 0xA is 10, the same number as MemoBoxCmd.PING.
         */
        int success = 0xA;
        int error = 0x01;
    }

    int DEFAULT_PILLS = 1;

    int BOX_MAX_ALARM_COUNT = 16;

    interface MemoBoxCmd {
        int PING = 0xA;
    }

    /**
     * Most entries use the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb with a
     * 16-bit value, while the first service and the OAD entries use the
     * f000xxxx-0451-4000-b000-000000000000 base instead.
     */
    interface UUID {
        String MEMO_BOX_SERVICE_UUID = "f000fff0-0451-4000-b000-000000000000"; //box service
        String MEMO_BOX_TIME_UUID = "0000fff1-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_ALARM_STATE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_ALARM_INFO_UUID = "0000fff3-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_SWITCH_RECORD_UUID = "0000fff4-0000-1000-8000-00805f9b34fb"; //使用开关记录 同步
        String MEMO_BOX_BATTERY_INFO_UUID = "0000fff5-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_NAME_INFO_UUID = "0000fff6-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_MAC_ADDR_UUID = "0000fff7-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_KEY_HOLD_UUID = "0000fff8-0000-1000-8000-00805f9b34fb"; //box key hold
        String MEMO_BOX_ALARM_DELAY_UUID = "0000fff9-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_PING_UUID = "0000fffa-0000-1000-8000-00805f9b34fb"; //box keep connect
        String MEMO_BOX_PAIRED_UID_UUID = "0000fffb-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_ALARM_CUSTOM_INFO_UUID = "0000ffe3-0000-1000-8000-00805f9b34fb"; //box service
        String MEMO_BOX_LOW_BATTERY_FLAG_UUID = "0000ffe5-0000-1000-8000-00805f9b34fb";
        String MEMO_BOX_LOW_BATTERY_UID_UUID = "0000ffe9-0000-1000-8000-00805f9b34fb";
        String MEMO_BOX_WRITE_KEY_UID_UUID = "0000ffeb-0000-1000-8000-00805f9b34fb";

        String MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID = "0000fee7-0000-1000-8000-00805f9b34fb";
        String MEMO_BOX_NEW_AGREEMENT_INDECATION_UUID = "0000fec8-0000-1000-8000-00805f9b34fb";
        String MEMO_BOX_NEW_AGREEMENT_WRITE_UUID = "0000fec7-0000-1000-8000-00805f9b34fb";
        String MEMO_BOX_NEW_AGREEMENT_READ_UUID = "0000fec9-0000-1000-8000-00805f9b34fb";

        /**
         * 180a and 2a28 are standard Bluetooth assigned numbers for the Device Information service
         * and its Software Revision String characteristic.
         */
        String SYSTEM_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
        String SYSTEM_INFO_VERSION_UUID = "00002a28-0000-1000-8000-00805f9b34fb";


        //crude
        String CHARACTERISTIC_USER_DESC = "00002901-0000-1000-8000-00805f9b34fb";
        /**
         * 2902 is the standard Client Characteristic Configuration descriptor, which a client
         * writes to switch notifications or indications on; 2901 above is the standard
         * Characteristic User Description descriptor.
         */
        String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

        //OAD service and characteristic UUID定义
        String OAD_SERVICE_UUID = "f000ffc0-0451-4000-b000-000000000000";
        /**
         * The identify and block characteristics share the f000 base of the OAD service just
         * above.
         */
        String OAD_IDENTIFIED_UUID = "f000ffc1-0451-4000-b000-000000000000";
        String OAD_BLOCK_UUID = "f000ffc2-0451-4000-b000-000000000000";

    }

    interface LogPrefix {
        String Geofence = "[Maps]";
        String AlarmCfg = "[Alarm]";
    }

    /**
     * These are values rather than keys: "cancelable" and "discancelable".
     */
    interface DialogCancelableFlag {
        String CANCELABLE = "cancelable";
        String DISCANCELABLE = "discancelable";
    }

}
