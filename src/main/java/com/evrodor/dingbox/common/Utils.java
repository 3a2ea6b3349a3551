/*
 * Provides static helpers for building a device identifier from the first available hardware or
 * system ID, showing and hiding the soft keyboard, splitting MAC strings with colons, reading JSON
 * arrays into typed lists with Gson, converting between epoch milliseconds and "yyyy-MM-dd HH:mm"
 * text through one shared formatter, and rejecting rapid repeat clicks through one shared
 * timestamp. Each helper stands alone; the only state kept across calls is that formatter and the
 * last-click time.
 */
package com.evrodor.dingbox.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Synchronized on the class; any exception from createDeviceId is logged and turns into a null
     * result.
     */
    public static synchronized String getDeviceId(Context context) {
        String deviceId = null;
        try {
            deviceId = createDeviceId(context);
        } catch (Exception e) {
            Log.d(TAG, "getDeviceId() Exception :" + e);
        }
        return deviceId;
    }

    public static String createDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            deviceId = tm.getDeviceId();
            Log.d(TAG, "imei=" + deviceId);

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = readCpuSerial();
                if (deviceId != null) {
                    deviceId = deviceId.toLowerCase();
                }

                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = getSerial();

                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = getAndroidId(context);

                        if (TextUtils.isEmpty(deviceId)) {
                            deviceId = tm.getSubscriberId();
                            if (TextUtils.isEmpty(deviceId)) {
                                deviceId = "U" + generateUuid();
                            } else {
                                deviceId = "I" + deviceId;
                            }
                        } else {
                            deviceId = "A" + deviceId;
                        }
                    } else {
                        deviceId = "S" + deviceId;
                    }
                } else {
                    deviceId = "C" + deviceId;
                }
            }
            deviceId = "a" + deviceId;

            Log.e(TAG, "create deviceId = " + deviceId);
        } catch (Exception e) {
            Log.e(TAG, "onError Exception = " + e);
        }
        return deviceId;
    }

    private static String readCpuSerial() {
        String str = "";
        String result = null;
        Process pp = null;

        try {
            /**
             * read /proc/cpuinfo and take the value of the first "serial" line
             *
             */
            pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());

            LineNumberReader input = new LineNumberReader(ir);
            // lineCount starts at 1 and the loop stops before 100, so at most 99 lines are read
            // before giving up with null.
            int lineCount = 1;
            while (lineCount < 100) {
                str = input.readLine();
                if (str != null) {
                    str = str.toLowerCase();
                    if (str.indexOf("serial") > -1) {
                        int i = str.indexOf("serial");
                        int tmp = str.indexOf(":");
                        // tmp > 0 requires a colon after the first character, and the value is
                        // everything after the first colon, so "serial : 0000abcd" yields
                        // "0000abcd".
                        if (i > -1 && tmp > 0) {
                            result = str.substring(tmp + 1);
                            result = result.trim();
                            break;
                        }
                    }
                } else {
                    break;
                }

                lineCount = lineCount + 1;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Runs whether or not a serial was found, closing the output stream and ending the cat
            // process.
            if (pp != null) {
                try {
                    pp.getInputStream().close();
                } catch (IOException ignored) {
                }
                pp.destroy();
            }
        }
        return result;
    }

    /**
     * 隐藏软键盘
     *
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        // peekDecorView returns null before the window has a decor view, and then there is no
        // window token to hide the keyboard from.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputmanger.isActive()) {
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    private static String generateUuid() {
        String deviceId = null;
        try {
            deviceId = UUID.randomUUID().toString();
            // Strips the dashes, leaving 32 lowercase hex characters.
            deviceId = deviceId.replaceAll("-", "").replace(":", "").toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    private static String getAndroidId(Context context) {
        String androidId = null;

        // Returns null on API levels below 8.
        if (Build.VERSION.SDK_INT >= 8) {
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null) {
                    androidId = androidId.toLowerCase();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "android_id=" + androidId);
        return androidId;
    }

    @SuppressLint("NewApi")
    private static String getSerial() {
        String serial = null;
        // Build.SERIAL is read only from API 9; earlier levels give null.
        if (Build.VERSION.SDK_INT >= 9) {
            serial = Build.SERIAL;
        }
        Log.d(TAG, "serial=" + serial);
        return serial;
    }

    /**
     * Inserts a colon after every two characters of the first twelve, so "A1B2C3D4E5F6" becomes
     * "A1:B2:C3:D4:E5:F6". Anything past twelve characters is dropped, and a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public static String formatMacAddress(String address) {
        String addr1 = address.substring(0, 2);
        String addr2 = address.substring(2, 4);
        String addr3 = address.substring(4, 6);
        String addr4 = address.substring(6, 8);
        String addr5 = address.substring(8, 10);
        String addr6 = address.substring(10, 12);
        return (addr1 + ":" + addr2 + ":" + addr3 + ":"
                + addr4 + ":" + addr5 + ":" + addr6);

    }

    /**
     * 隐藏软键盘
     *
     * @param context
     */
    public static void hideSoftInput(Context context, EditText et) {
        et.clearFocus();
        InputMethodManager mInputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * 弹出软键盘
     *
     * @param context
     */
    public static void showSoftInput(final Context context, final EditText et) {
        // The field is made focusable and given focus before the request, so the input method has
        // a focused target.
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        InputMethodManager mInputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.showSoftInput(et, 0);
    }

    public static <T> ArrayList<T> parseJsonList(String jsonStr, Class<T> clazz) {
        // Generic type T is erased at runtime, so the JSON is first read as a list of JsonObject
        // and then each element is converted to clazz on its own.
        Type type = new TypeToken<ArrayList<JsonObject>>() {
        }.getType();
        ArrayList<JsonObject> jsonObjects = new Gson().fromJson(jsonStr, type);
        ArrayList<T> arrayList = new ArrayList<>();
        for (JsonObject jsonObject : jsonObjects) {
            arrayList.add(new Gson().fromJson(jsonObject, clazz));
        }
        return arrayList;
    }

    /**
     * Shared by parseTimeMillis and formatTime, with minute resolution in the default time zone,
     * so seconds are lost in a round trip.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static long parseTimeMillis(String timeStr) {
        // Text that does not parse is logged and gives 0.
        long time = 0;
        try {
            time = dateTimeFormat.parse(timeStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * The argument is epoch milliseconds despite its name; an empty string is returned if
     * formatting throws.
     */
    public static String formatTime(long timeStr) {

        String dateTime = "";
        try {
            dateTime = dateTimeFormat.format(new Date(timeStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * Time of the last click that isFastClick let through; it starts at 0, so the first call
     * passes.
     */
    private static long lastActionTime = 0;

    public synchronized static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        // A click less than 500 ms after the last accepted one returns true and leaves the
        // timestamp unchanged, so a burst is measured from its first click. For example, if a
        // click at 1000 is accepted, one at 1300 counts as fast and one at 1600 is accepted. A
        // zero or negative gap counts as a new click.
        if (currentTime - lastActionTime > 0L && currentTime - lastActionTime < 500L) {
            return true;
        }
        lastActionTime = currentTime;
        return false;
    }

}
