/*
 * Configures the client for authenticated API calls. It sets no cache, applies the NetworkUtils
 * defaults, then adds one interceptor that puts a JSON Content-Type, a composed User-Agent and the
 * stored user token on every outgoing request. The token is read from LocalConfig on each request
 * rather than when the client is built, so a token saved later is still sent by the shared
 * singleton client.
 */
package com.evrodor.dingbox.net.client;

import android.content.Context;

import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.net.NetworkUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AuthOkhttpClientBuilder extends AbstractOkhttpClientBuilder {
    private Context context;
    private static final String TAG = AuthOkhttpClientBuilder.class.getSimpleName();

    @Override
    public void applyCache(OkHttpClient.Builder client) {
    }

    public AuthOkhttpClientBuilder(Context context) {
        this.context = context;
    }


    @Override
    public void addInterceptors(OkHttpClient.Builder client) {
        NetworkUtils.applyDefaults(client);

        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                //领取api token
                String token = LocalConfig.getStringPref("localconfig_token_user");

                // The package name, OS info, device id and device info are joined with no
                // separator after the fixed prefix, so any separators must come from those values
                // themselves.
                String userAgent = "DingBox/1.6;" + context.getPackageName() +
                        DingBoxConfig.osInfo +
                        Utils.getDeviceId(context) +
                        DingBoxConfig.deviceInfo;

                //添加通用头
                Request request = original.newBuilder()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("User-Agent", userAgent)
                        .addHeader("Token", token)
                        .build();

                return chain.proceed(request);
            }
        });
    }
}
