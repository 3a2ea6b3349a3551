/*
 * Computes MD5 digests of byte arrays and of file contents, and formats digests as lowercase hex
 * through StringUtils.byte2hex. A missing MD5 algorithm becomes IllegalStateException, while a
 * file read error yields null.
 */
package com.jalrafen.sdk.utils.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Generator {

    public static byte[] getMD5(byte[] data) {
        try {
            // Every Java platform must provide MD5, so the checked exception is wrapped rather
            // than declared.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 文件内容的 MD5，读取失败返回 null
     */
    public static byte[] getMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 8 KB chunks so a large file is never held in memory at once; read returns
            // -1 at end of file, which ends the loop.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            return digest.digest();
        } catch (IOException e) {
            // A missing or unreadable file ends up here, including the FileNotFoundException from
            // the stream constructor.
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored so it
            // cannot replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String byteToHexString(byte[] data) {
        return StringUtils.byte2hex(data);
    }
}
