/*
 * Checks that the process calling in through Binder belongs to a package whose app key equals the
 * supplied one, and throws SecurityException otherwise. A package's app key comes from its signing
 * certificate: the MD5 hex fingerprint is appended to the package name, run through HMAC-SHA1, and
 * written as lowercase hex. enforceAppKey only names the remote caller when it runs on a Binder
 * call thread, because Binder.getCallingUid reports the incoming IPC caller there.
 */
package com.evrodor.dingbox.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.text.TextUtils;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PermissionUtil {

    public static void enforceAppKey(Context context, String appKey) {
        verifyCallerAppKey(context.getPackageManager(), appKey);
    }

    private static void verifyCallerAppKey(PackageManager pm, String appKey)
            throws SecurityException {
        // Several packages can share one UID, so the check passes if any of them matches; a null
        // or empty list falls through to the exception.
        String pkgName[] = pm.getPackagesForUid(Binder.getCallingUid());
        if (pkgName != null && pkgName.length > 0) {
            for (String name : pkgName) {
                if (matchesAppKey(pm, name, appKey)) {
                    return;
                }
            }
        }
        throw new SecurityException("Permission denied: " +
                "Please input the legal AppKey of the Pillcase.");
    }

    private static boolean matchesAppKey(PackageManager pm, String pkgName,
                                         String appKey) {
        String key = computeAppKey(pm, pkgName);
        // An empty computed or supplied key never matches, so a package whose key could not be
        // computed is rejected.
        return !TextUtils.isEmpty(key) && !TextUtils.isEmpty(appKey)
                && appKey.equals(key);
    }

    public static String computeAppKey(PackageManager pm, String pkgName) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
            Signature[] sign = packageInfo.signatures;
            // Only the first signature with a non-empty fingerprint is used; later signatures are
            // not consulted.
            if (sign != null && sign.length > 0)
                for (Signature signature : sign) {
                    String fingerprint = SecurityUtil.md5Hex(signature
                            .toByteArray());
                    if (!TextUtils.isEmpty(fingerprint)) {
                        return hmacSha1Hex(pkgName + fingerprint, "YOUR_HMAC_KEY")
                                .toString();
                    }

                }
        } catch (Exception e) {
            // unknown package or unreadable signature: no key
        }
        // Reached for an unknown package, no signatures, or any hashing failure, and callers then
        // see null.
        return null;
    }


    private static String hmacSha1Hex(String value, String key) {
        try {
            byte[] keyBytes = key.getBytes();
            SecretKey secretKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);

            return bytesToHexString(mac.doFinal(value.getBytes()));
        } catch (Exception e) {
            // Crypto failures surface unchecked, and computeAppKey's catch turns them into null.
            throw new RuntimeException(e);
        }
    }

    private static String bytesToHexString(byte[] bytes) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < bytes.length; n++) {
            // Masking with 0xFF gives 0 to 255, and a one-digit result is zero-padded, so 0x0B
            // becomes "0b" and every byte yields two characters.
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }

        return sb.toString();
    }

}
