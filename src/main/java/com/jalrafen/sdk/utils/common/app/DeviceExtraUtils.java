/*
 * Reads and writes comma-joined string lists stored as fields of a device-extra JSON object
 * string. Getters parse the JSON, take the field and split it. Setters join the list and write it
 * back as a new JSON string, keeping any other fields.
 */
package com.jalrafen.sdk.utils.common.app;

import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceExtraUtils {

    /**
     * Returns "" for unparsable JSON, and also when the field is absent, because getString throws
     * JSONException for a missing key.
     */
    public static String getValueFromJSON(String deviceExtra, String field) {
        String value = "";
        try {
            JSONObject jsonObject = new JSONObject(deviceExtra);
            value = jsonObject.getString(field);
        } catch (JSONException e) {
            return value;
        }
        return value;
    }

    /**
     * Empty input starts a fresh object, and an existing field is overwritten. Unparsable
     * non-empty input is returned unchanged, so the write is silently dropped.
     */
    public static String putValueToJSON(String deviceExtra, String field, String value) {
        try {
            JSONObject jsonObject;
            if (StringUtils.isEmpty(deviceExtra)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(deviceExtra);
            }
            jsonObject.put(field, value);
            deviceExtra = jsonObject.toString();
        } catch (JSONException e) {
            return deviceExtra;
        }
        return deviceExtra;
    }

    public static ArrayList<String> getListFromString(String value) {
        ArrayList<String> list = new ArrayList<>();
        if (!StringUtils.isEmpty(value)) {
            // split drops trailing empty strings: "a,,b" gives [a, "", b] but "a,b," gives [a, b].
            // An empty value yields an empty list.
            String[] strList = value.split(",");
            for (int i = 0; i < strList.length; i++) {
                list.add(strList[i]);
            }
        }
        return list;
    }

    /**
     * Joins with "," and no escaping, so an element such as "x,y" reads back as two elements. An
     * empty list gives "".
     */
    public static String getStringFromList(List<String> list) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                buffer.append(",");
            }
            buffer.append(list.get(i));
        }
        return buffer.toString();
    }

    /**
     * Get sevenset device id list from device extra
     */
    public static ArrayList<String> getDeviceIdList(String deviceExtra) {
        return getListFromString(getValueFromJSON(deviceExtra, DeviceExtraField.SEVENSET_DEVICE_ID));
    }

    public static String setDeviceIdList(String deviceExtra, List<String> deviceIdList) {
        return putValueToJSON(deviceExtra, DeviceExtraField.SEVENSET_DEVICE_ID, getStringFromList(deviceIdList));
    }

    /**
     * Get sevenset version list from device extra
     */
    public static ArrayList<String> getVersionList(String deviceExtra) {
        return getListFromString(getValueFromJSON(deviceExtra, DeviceExtraField.SEVENSET_VERSION));
    }

    public static String setVersionList(String deviceExtra, List<String> versionList) {
        return putValueToJSON(deviceExtra, DeviceExtraField.SEVENSET_VERSION, getStringFromList(versionList));
    }
}
