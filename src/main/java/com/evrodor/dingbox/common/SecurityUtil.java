/*
 * Computes MD5 digests of byte arrays and of files, either as raw bytes or as lowercase hex
 * through ByteConvertor. A missing algorithm, or a file that cannot be opened or read, is reported
 * as a null result rather than an exception.
 */
package com.evrodor.dingbox.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {
    public static byte[] md5Digest(byte[] source) {
        byte[] result = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (digest != null) {
            digest.update(source);
            result = digest.digest();
        }

        return result;
    }

    public static String md5Hex(byte[] source) {
        // encodeHex passes null through, so a missing MD5 algorithm also gives null here.
        return ByteConvertor.encodeHex(md5Digest(source));
    }

    public static String fileMd5Hex(String filePath) {
        byte[] digest = fileMd5(filePath);
        return digest == null ? null : ByteConvertor.encodeHex(digest);
    }

    public static byte[] fileMd5(String filePath) {
        return fileMd5Digest(new File(filePath));
    }

    public static byte[] fileMd5Digest(File file) {
        byte[] result = null;
        BufferedInputStream bis = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            bis = new BufferedInputStream(new FileInputStream(file));
            // The file is hashed in 1024-byte chunks, so it is never held whole in memory, and
            // only the len bytes actually read go into the digest.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            bis.close();
            result = digest.digest();
        } catch (Exception e) {
        } finally {
            // Closes the stream when an exception skipped the close above; errors from closing are
            // ignored.
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
            }
        }
        // Stays null if opening, reading or hashing failed.
        return result;
    }

}
