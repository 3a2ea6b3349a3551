/*
 * Each build call returns a new OkHttpClient with a 15-second connect timeout and a 60-second read
 * timeout. The constructor keeps the application context, not the one passed in.
 */
package com.evrodor.dingbox.update;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Client for firmware downloads.
 */
public class DownloadClientBuilder {

    private final Context context;

    public DownloadClientBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    public OkHttpClient build() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }
}
