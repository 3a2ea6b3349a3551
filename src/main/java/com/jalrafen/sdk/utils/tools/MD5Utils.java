/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters; a null string
 * throws NullPointerException.
 */
package com.jalrafen.sdk.utils.tools;

public class MD5Utils {

    /**
     * 字符串（UTF-8）的 MD5，32 位小写十六进制
     */
    public static String md5Encode(String str) {
        try {
            return MD5Generator.byteToHexString(MD5Generator.getMD5(str.getBytes("UTF-8")));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
