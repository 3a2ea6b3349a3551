/*
 * Derives fixed-size values from MD5 digests of ids and computes alarm request codes from a hash
 * and a trigger time.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;

import com.google.protobuf.ByteString;

public class HashUtils {

    /**
     * 写入药盒的校验密钥（4 字节）：由账号 uid 与设备 id 算出，同一账号同一药盒始终相同
     */
    public static byte[] getBoxValidKey(long uid, String deviceId) {
        // Takes the first 4 of the 16 MD5 bytes of the text uid@deviceId; for example, uid 7 with
        // id X hashes the string 7@X.
        byte[] md5 = MD5Generator.getMD5((uid + "@" + deviceId).getBytes());
        byte[] key = new byte[4];
        System.arraycopy(md5, 0, key, 0, key.length);
        return key;
    }

    /**
     * 登录、校验时上报的设备标识（设备 id 的 MD5）
     */
    public static ByteString getDeviceTokenBytes(Context context) {
        return ByteString.copyFrom(MD5Generator.getMD5(DeviceUtils.getUniqueDeviceId(context).getBytes()));
    }

    /**
     * 闹钟 PendingIntent 的请求码
     */
    public static int getRequestCode(int hash, int triggerAtSeconds) {
        // Plain int arithmetic that wraps on overflow: hash 2 and trigger 100 give 31*2+100 = 162.
        return 31 * hash + triggerAtSeconds;
    }
}
