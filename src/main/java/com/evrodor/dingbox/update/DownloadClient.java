/*
 * Holds one shared OkHttpClient for downloads, built lazily with double-checked locking; only the
 * first call that builds the client uses its context.
 */
package com.evrodor.dingbox.update;

import android.content.Context;

import okhttp3.OkHttpClient;

public class DownloadClient {
    private volatile static OkHttpClient client = null;

    private DownloadClient() {

    }

    public static OkHttpClient getClient(Context context) {
        if (client == null) {
            synchronized (DownloadClient.class) {
                if (client == null) {
                    client = new DownloadClientBuilder(context).build();
                }
            }
        }
        return client;
    }

}
