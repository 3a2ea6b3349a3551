/*
 * Turns bytes into lowercase hex, two digits per byte, so {0x0A, (byte) 0xFF} gives "0aff". Null
 * gives an empty string.
 */
package com.jalrafen.lib.ble.utils;

public class StringUtils {

    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
