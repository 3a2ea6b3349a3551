/*
 * Reads and writes the user token through LocalConfig under one fixed key. InitHelper skips its
 * token request when getToken returns an empty value.
 */
package com.evrodor.dingbox.utils;

import com.evrodor.dingbox.common.LocalConfig;

public class UserInfoUtil {

    public static String getToken() {
        return LocalConfig.getStringPref("localconfig_token_user");
    }

    public static void saveToken(String token) {
        LocalConfig.putStringPref("localconfig_token_user", token);
    }
}
