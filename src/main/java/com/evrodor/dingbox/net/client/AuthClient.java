/*
 * Lazily builds one process-wide authenticated OkHttpClient with AuthOkhttpClientBuilder, using
 * double-checked locking on a volatile field. Only the Context from the first call is kept by the
 * client; later contexts are ignored.
 */
package com.evrodor.dingbox.net.client;

import android.content.Context;

import okhttp3.OkHttpClient;

//用于单例认证过okhttp-client
public class AuthClient {
    private static volatile OkHttpClient instance = null;

    private AuthClient() {

    }

    public static OkHttpClient getInstance(Context context) {
        if (instance == null) {
            synchronized (AuthClient.class) {
                // Second check inside the lock stops two threads that both saw null from each
                // building a client.
                if (instance == null) {
                    AuthOkhttpClientBuilder client = new AuthOkhttpClientBuilder(context);
                    instance = client.build();
                }
            }
        }

        return instance;
    }
}
