/*
 * Turns byte arrays into lowercase hex text, two characters per byte; null input gives null.
 */
package com.evrodor.dingbox.common;

public class ByteConvertor {
    private static final String HEX_DIGITS = "0123456789abcdef";

    public static String encodeHex(byte[] data) {
        if (data == null) {
            return null;
        }

        StringBuilder result = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // High nibble first: byte 0xA5 (-91) >> 4 is -6, and & 0xf gives 10, so 'a'; then the
            // low nibble gives '5'.
            result.append(HEX_DIGITS.charAt((data[i] >> 4) & 0xf));
            result.append(HEX_DIGITS.charAt(data[i] & 0xf));
        }

        return result.toString();
    }
}
