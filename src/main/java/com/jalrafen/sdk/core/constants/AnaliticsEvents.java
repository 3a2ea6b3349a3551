/*
 * Reports analytics events: callers pass an event name (one of the string fields below) and
 * optional attributes to trackEvent, or call a helper that builds attributes from a device or a
 * geofence, and every route ends in track. track first merges the signed-in user's profile fields
 * into the attribute map via putUserInfo and then hands the event and map to TracerUtils.trace.
 * User data is read fresh from the global BaseApplication core on each call, so no state is kept
 * here besides the name constants and the public isAlarmAddActivity flag.
 */
package com.jalrafen.sdk.core.constants;

import android.text.TextUtils;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.core.sdk.utils.TracerUtils;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnaliticsEvents {

    private static final String TAG = AnaliticsEvents.class.getSimpleName();

    public static boolean isAlarmAddActivity = false;

    /**
     * Event names below are non-final public statics passed as the event argument; the short
     * string values, not the field names, are what the tracer receives.
     */
    public static String  BLESync = "BLESync";
    public static String  BLEConnect = "BLEConnect";

    public static String  CHECK_ALARM = "CheckAl";
    public static String  CHECK_RECORD = "CheckRcd";
    public static String  CHECK_MORE   = "CheckMore";
    public static String  EDIT_ALARM = "EditAl";
    public static String  CLICK_EDIT_ALARM   = "ClEditAl";
    public static String  CLICK_DELETE_ALARM = "ClDelAl";
    public static String  CLICK_SET_DEVICE = "ClSetDev";
    public static String  CLICK_SMART   = "ClSmart";
    public static String  CLICK_TIME    = "ClTime";
    public static String  CLICK_MEDICINE_NAME = "ClMedN";
    public static String  CLICK_HISTORY = "ClHistory";
    public static String  CLICK_MEDICINE_PHOTO = "SetMedP"; //set medicine photo
    public static String  CLICK_QUESTION= "ClQuestion";
    public static String  CLICK_SLIDER     = "ClSlider";

    public static String  S_ALARM_OP     = "SAlarmOp";

    public static String  CLICK_DEVICE_NAME = "ClDevName";
    public static String  CLICK_DELHISTORY = "DelHistory";
    
    public static String D_REFRESH   ="DRefresh";
    
    public static String CHECK_RECORD_DETAIL   = "CheckRDtl";
    
    public static String MARK_TAKEN = "MarkTaken";
    
    public static String CLICK_MESSAGE      = "ClMsg";
    public static String CLICK_ACCOUNT      = "ClAccount";
    public static String CLICK_SIGN_OUT     = "ClSignout";
    public static String CLICK_FAMILY       = "ClFml";
    public static String CLICK_FAMILY_MANAGEMENT = "ClFmlMng";
    public static String SEARCH_ACCOUNT     = "SearchAcc";
    public static String ADD_DRIEND         = "AddFriend";
    public static String CLOSE_NOTIFY_ME    = "CloseNtfMe";
    public static String CLOSE_ACCEPT_ME    = "CloseAccMe";
    public static String UNSURE_NOTIFY_ME   = "UnknownNtfMe";
    public static String SLIDE_FAMILY       = "SlideFml";
    public static String CLICK_DEVICE       = "ClDevice";
    public static String OPEN_DEVICE_SMART  = "OpenDevSmrt";
    public static String EDIT_PLACE         = "EditPlace";
    public static String CLICK_REFILL_REMINDER     = "ClRR";
    public static String REFILL_REMINDER    = "RReminder";
    public static String CLICK_FEEDBACK     = "ClFeedBack";
    public static String CLICK_CHANGE_PASSWORD   = "ClChgPsw";

    public static String LOGIN              = "Login";
    public static String REGISTER           = "Register";
    public static String CLICK_FORGET       = "ClForgot";
    public static String ADD_DEVICE         = "AddDevice";
    public static String MISPLACE           = "Misplace";

    public static String TRANSALARM         = "TransAlarm";

    public static String CLICK_CLVISITOR       = "ClVisitor";
    public static String OPENLOGIN              = "OpenLogin";
    public static String CLICK_CHANGEROLE      = "ChangeRole";
    public static String CLICK_CLADDSUPERVISEE = "ClAddSupervisee";
    public static String CLICK_CLSUPACCOUNT    = "ClSupAccount";
    public static String CLICK_CLSUPDEVICE     = "ClSupDevice";
    public static String CLENTERDEVICESN       = "ClEnterDeviceSN";
    public static String SUPGSMRESULT          = "SupGSMResult";
    public static String CLICK_READDOC         = "ReadDoc";
    public static String UPGRADE               = "Upgrade";

    public static String TN_CMD_GET_CAPTCHA   = "TN_CMD_GET_CAPTCHA";

    public static String EVENT_OPTIMALIZE_ON_CATCHED_ERROR = "CatchedError";

    /**
     * Holds the same value as ADD_DEVICE, so events sent under either field arrive under one name.
     */
    public static String  CLICK_MORE_ADD_MEMOBOX = "AddDevice";
    public static String  CLICK_INTENSE          = "ClIntense";

    public static String  CALL_TIMEOUT = "Calltimeout";

    /**
     * User is set to "null" only when no user profile can be read; the U_ keys below carry the
     * profile fields.
     */
    public static String ATTR_USER = "User";

    public static String ATTR_USER_EMAIL = "U_email";
    public static String ATTR_USER_TEL = "U_phone";
    public static String ATTR_USER_NICK_NAME = "U_nickname";
    public static String ATTR_USER_GENDER = "U_gender";
    public static String ATTR_USER_LOGIN_TYPE = "U_logintype";
    public static String ATTR_USER_HEALTHID = "U_healthid";

    public static String ATTR_CONNECTED = "Connected";
    public static String ATTR_GEO_ID = "Identifier";
    public static String ATTR_GEO_NAME = "GeoName";
    public static String ATTR_ENTRY = "Entry";
    public static String ATTR_RESULT = "Result";

    public static String ATTR_ELAPSETIME = "ElapseTime";
    public static String ATTR_DISCTIME   = "DiscoverTime";

    /**
     * Adds user profile attributes to the given map, creating a HashMap when it is null, and
     * returns that map. A non-null map is written into, so it must accept put (an unmodifiable map
     * throws UnsupportedOperationException), and entries with the same keys are overwritten.
     */
    private static Map<String, Object> putUserInfo(Map<String, Object> attributes) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }

        if (BaseApplication.mQQCore != null && BaseApplication.mQQCore.mMemoBoxAccountManager != null) {
            UserInfoEntity userInfoEntity = BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo();
            if (userInfoEntity != null) {
                // Email and phone are added only when non-empty, while nickname, gender and login
                // type are always added; appending "" turns a null reference into the text "null".
                if (!TextUtils.isEmpty(userInfoEntity.email)) {
                    attributes.put(ATTR_USER_EMAIL, userInfoEntity.email+"");
                }
                if (!TextUtils.isEmpty(userInfoEntity.tel)) {
                    attributes.put(ATTR_USER_TEL, userInfoEntity.tel+"");
                }
                attributes.put(ATTR_USER_NICK_NAME, userInfoEntity.nick_name+"");
                attributes.put(ATTR_USER_GENDER, userInfoEntity.gender+"");
                attributes.put(ATTR_USER_LOGIN_TYPE, userInfoEntity.login_type+"");
                // A healthid of 0 is left out of the attributes.
                if (userInfoEntity.healthid != 0) {
                    attributes.put(ATTR_USER_HEALTHID, userInfoEntity.healthid+"");
                }
            } else {
                // No profile to report, so only the User marker is added; the same happens below
                // when the core or its account manager is null.
                attributes.put(ATTR_USER, "null");
            }
        } else {
            attributes.put(ATTR_USER, "null");
        }

        return attributes;
    }

    /**
     * Every public method here ends in this call, so user attributes are attached to every event
     * sent.
     */
    private static void track(String event, Map<String,Object> attributes) {
        attributes = putUserInfo(attributes);
        TracerUtils.trace(event,attributes);
    }

    /**
     * Builds a one-entry map whose int value is autoboxed to Integer, e.g.
     * trackEvent(CLICK_SLIDER, "k", 3) sends {k=3} plus the user keys.
     */
    public static void trackEvent(String event, String key, int value) {
        Map<String, Object> attr = new HashMap<>();
        attr.put(key, value);
        track(event, attr);
    }

    /**
     * The caller's map is passed through and receives the user keys in place; null is accepted and
     * replaced by a new map.
     */
    public static void trackEvent(String event, Map<String, Object> attributes) {
        track(event, attributes);
    }

    /**
     * No event-specific attributes, so the event carries only the user info.
     */
    public static void trackEvent(String event) {
        track(event, null);
    }

    /**
     * Reports timing for one BLE connection attempt of deviceEntity, which must not be null, and
     * only when its connection has a connecting time above 0; otherwise nothing is sent and
     * nothing is cleared. Durations are timestamp differences divided by 1000 with integer
     * division, so a connecting time of 10000 and a connected time of 12500 give Consume2 "2".
     */
    public static void sendBleConnectEvent(String event, MemoBoxDeviceEntity deviceEntity, int unsyncedNum) {

        // LinkedHashMap iterates in the insertion order used below, so the attributes keep this
        // fixed order.
        Map<String, Object> attributes = new LinkedHashMap<>();

        if (deviceEntity.getConnection().getConnectingTime() > 0) {
            attributes.put(ATTR_CONNECTED, deviceEntity.isConnected() ? "1":"0");

            // Consume1 is always "0".
            attributes.put("Consume1", "0");

            // A connected time at or before the connecting time, including 0 when the device never
            // connected, yields "0" instead of a negative duration.
            if (deviceEntity.getConnection().getConnectedTime() > deviceEntity.getConnection().getConnectingTime()) {
                attributes.put("Consume2", String.valueOf((deviceEntity.getConnection().getConnectedTime() - deviceEntity.getConnection().getConnectingTime())/1000));
            } else {
                attributes.put("Consume2", "0");
            }

            // Same rule for the sync finish: measured from the connecting time, "0" if sync has
            // not finished after it.
            if (deviceEntity.getConnection().getSyncFinishedTime() > deviceEntity.getConnection().getConnectingTime()) {
                attributes.put("Consume3", String.valueOf((deviceEntity.getConnection().getSyncFinishedTime() - deviceEntity.getConnection().getConnectingTime())/1000));
            } else {
                attributes.put("Consume3", "0");
            }

            // Consume4 measures how long the link stayed up, only when the device is now
            // disconnected, had a connected time and disconnected after it; e.g. connected 20000
            // and disconnected 65000 give "45".
            if (!deviceEntity.isConnected()
                    && deviceEntity.getConnection().getDisconnectedTime() > deviceEntity.getConnection().getConnectedTime()
                    && deviceEntity.getConnection().getConnectedTime() > 0) {

                attributes.put("Consume4", String.valueOf((deviceEntity.getConnection().getDisconnectedTime() - deviceEntity.getConnection().getConnectedTime())/1000));
            } else {
                attributes.put("Consume4", "0");
            }

            // "0" when the app is in the foreground, "1" when it is in the background.
            attributes.put("Bg", AppInfoUtils.isAppRunningForeground(BaseApplication.getContext())? "0" : "1");
            attributes.put("MAC", deviceEntity.getDeviceId());

            // Flag is "1" when the device reports low battery.
            attributes.put("Flag", deviceEntity.isLowBattery() ? "1" : "0");
            // Version and Battery are stored as the entity returns them, with no conversion to
            // String here.
            attributes.put("Version", deviceEntity.getVersion());
            attributes.put("Battery", deviceEntity.getBatteryVol());

            track(event, attributes);
            // Reached only after track, so the connection times are cleared only when an event was
            // actually sent.
            deviceEntity.getConnection().clearConnectTime();
        }
    }

    /**
     * Sends a Misplace event with the connection state as "1" or "0" plus the geofence id and
     * name; a null id or name arrives as the text "null" because of the appended "".
     */
    public static void sendMisplaceReminderEvent (String geofenceId, String name, boolean isConnected) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(ATTR_CONNECTED, isConnected ? "1" : "0");
        attributes.put(ATTR_GEO_ID, geofenceId+"");
        attributes.put(ATTR_GEO_NAME, name+"");

        track(MISPLACE, attributes);
    }

    /**
     * Formats the event name and each attribute as "key: value" lines between markers and writes
     * them at debug level; a null map prints only the event line.
     */
    private static void printAttr(String event,Map<String, Object> attributes) {
        StringBuilder sb = new StringBuilder();

        sb.append("Event:" + event + "\n");
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                sb.append(entry.getKey() + ": " + entry.getValue() + "\n");
            }
        }

        LogUtils.d(TAG, "[StatsEvent] ===>\n" + sb.toString() + "<===");
    }
}
