/*
 * Feeds the shared authenticated client and the configured API base URL to
 * AbstractRetrofitFactory, so every service it creates sends the stored token. The Context matters
 * only when the singleton is first built.
 */
package com.evrodor.dingbox.net.retrofit;

import android.content.Context;

import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.net.client.AuthClient;

import okhttp3.OkHttpClient;

public class AuthRetrofitFactory extends AbstractRetrofitFactory{
    private Context context;

    public AuthRetrofitFactory(Context context){
        this.context=context;
    }
    @Override
    public OkHttpClient getClient() {

        return AuthClient.getInstance(context);
    }

    @Override
    public String getBaseUrl() {
        return DingBoxConfig.apiBaseUrl;
    }
}
