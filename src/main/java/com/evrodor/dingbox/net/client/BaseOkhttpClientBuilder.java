/*
 * Configures the client for token-less calls: a disk cache of about 10 MB in the app's external
 * cache directory, the NetworkUtils defaults, and an interceptor that adds the same User-Agent and
 * JSON Content-Type as the authenticated builder but no Token header. Client builds it once and
 * shares it.
 */
package com.evrodor.dingbox.net.client;

import android.content.Context;

import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.net.NetworkUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseOkhttpClientBuilder extends AbstractOkhttpClientBuilder {

    private Context context;
    private static final String TAG = BaseOkhttpClientBuilder.class.getSimpleName();
    public BaseOkhttpClientBuilder(Context context) {
        this.context = context;
    }

    @Override
    public void applyCache(OkHttpClient.Builder client) {
        // getExternalCacheDir can return null when external storage is unavailable; a null parent
        // makes this a relative path named OKHttpCache.
        File cacheFile = new File(context.getExternalCacheDir(), "OKHttpCache");
        // 1024 * 1024 * 10 = 10,485,760 bytes is the cache's maximum size; OkHttp evicts older
        // entries to stay under it.
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 10); //10Mb

        client.cache(cache);
    }

    @Override
    public void addInterceptors(OkHttpClient.Builder client) {
        NetworkUtils.applyDefaults(client);

        //增加通用拦截器
        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                String userAgent = "DingBox/1.6;" + context.getPackageName() +
                        DingBoxConfig.osInfo +
                        Utils.getDeviceId(context) +
                        DingBoxConfig.deviceInfo;
                //添加通用头
                Request request = original.newBuilder()
                        .addHeader("User-Agent", userAgent)
                        .addHeader("Content-Type", "application/json")
                        .build();

                return chain.proceed(request);
            }
        });
    }
}
