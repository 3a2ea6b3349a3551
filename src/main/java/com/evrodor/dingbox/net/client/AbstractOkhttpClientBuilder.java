/*
 * Template for building an OkHttpClient: build() starts from a fresh default client's builder,
 * then runs addInterceptors, applyCache and customizeBuilder in that order before building.
 * Subclasses supply the two abstract steps, and customizeBuilder is an optional hook with an empty
 * default.
 */
package com.evrodor.dingbox.net.client;

import okhttp3.OkHttpClient;

public abstract class AbstractOkhttpClientBuilder implements IClientBuilder<OkHttpClient> {

    public static long defaultTimeout = 60L;

    public OkHttpClient build() {
        OkHttpClient.Builder builder = createBuilder();
        addInterceptors(builder);
        applyCache(builder);
        // Runs last, so an override can change anything the interceptor and cache steps set.
        customizeBuilder(builder);
        return builder.build();
    }

    public OkHttpClient.Builder createBuilder() {
        OkHttpClient okHttpClient = new OkHttpClient();
        if (okHttpClient != null)
            return okHttpClient.newBuilder();
        else
            throw new IllegalArgumentException("使用基类需要配置okHttpClient");
    }

    public abstract void addInterceptors(OkHttpClient.Builder client);

    public abstract void applyCache(OkHttpClient.Builder client);

    public void customizeBuilder(OkHttpClient.Builder builder) {
    }
}
