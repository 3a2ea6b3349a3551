/*
 * Static hook that both client builders call before adding interceptors; its body leaves the
 * builder unchanged.
 */
package com.evrodor.dingbox.net;

import okhttp3.OkHttpClient;

public class NetworkUtils {

    public static void applyDefaults(OkHttpClient.Builder okHttpClient) {
    }
}
