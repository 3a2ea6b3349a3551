/*
 * Static string and byte helpers: emptiness checks, avatar initials, percent text, device-id
 * validity, zero-terminated lengths, binary and big-endian parsing, phone and email format checks,
 * and lowercase hex. The constructor is private, so the class is never instantiated.
 */
package com.jalrafen.sdk.utils.tools;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * An optional leading + followed by 6 to 15 digits; spaces or dashes make the check fail.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^\\+?[0-9]{6,15}$");
    /**
     * The local part allows word characters, dots, plus and hyphen, and the domain needs at least
     * one dot.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * 头像上显示的缩写：名字的首个字符（字母大写）
     */
    public static String getStringSX(String name) {
        if (name == null) {
            return "";
        }
        name = name.trim();
        if (name.length() == 0) {
            return "";
        }
        // Cuts after the first code point, so a character outside the basic plane, stored as two
        // chars, stays whole; toUpperCase uses the default locale.
        int end = name.offsetByCodePoints(0, 1);
        return name.substring(0, end).toUpperCase();
    }

    /**
     * 折扣值（0~1）转为百分比文字，例如 0.15 → "15%"
     */
    public static String getPercentValue(float value) {
        // Math.round is applied to the float product: 0.5 gives 50%, and values above 1 give more
        // than 100%.
        return Math.round(value * 100) + "%";
    }

    /**
     * 设备 id 无效（空或全零地址）的记录
     */
    public static boolean isErrorRecord(String deviceId) {
        // Colons are removed before the all-zeros check, so 00:00:00:00:00:00 becomes 000000000000
        // and counts as an error; a string of only colons does too.
        return isEmpty(deviceId) || deviceId.replace(":", "").matches("0*");
    }

    /**
     * 以 0 结尾的字节串中有效部分的长度
     */
    public static int getByteValidLenght(byte[] data) {
        // {65, 66, 0, 67} gives 2. An array without a zero gives its full length, and null gives
        // 0.
        if (data == null) {
            return 0;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return data.length;
    }

    /**
     * "101" → {1, 0, 1}
     */
    public static byte[] parseStrToBytes(String binary) {
        byte[] result = new byte[binary.length()];
        for (int i = 0; i < binary.length(); i++) {
            // No validation: '1' maps to 1, but any other character maps to its distance from '0',
            // so '2' maps to 2.
            result[i] = (byte) (binary.charAt(i) - '0');
        }
        return result;
    }

    public static boolean memcmp(byte[] a, byte[] b) {
        // Compares contents: two nulls are equal, while a null and an array are not.
        return java.util.Arrays.equals(a, b);
    }

    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE_PATTERN.matcher(mobile).matches();
    }

    public static boolean emailFormat(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * 前 4 个字节按大端转为 int
     */
    public static int byte2int(byte[] data) {
        int result = 0;
        // Big-endian over at most 4 bytes: {0x01, 0x02} gives 0x0102 = 258. An empty array gives
        // 0, and null throws NullPointerException.
        for (int i = 0; i < 4 && i < data.length; i++) {
            result = (result << 8) | (data[i] & 0xFF);
        }
        return result;
    }

    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        // Two lowercase hex digits per byte; null gives an empty string.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
