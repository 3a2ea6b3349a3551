/*
 * Same as AuthRetrofitFactory, but backed by the cached, token-less shared client and pointing at
 * the same API base URL.
 */
package com.evrodor.dingbox.net.retrofit;

import android.content.Context;

import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.net.client.Client;

import okhttp3.OkHttpClient;

public class BaseRetrofitFactory extends AbstractRetrofitFactory {
    private Context context;

    public BaseRetrofitFactory(Context context) {
        this.context = context;
    }

    @Override
    public OkHttpClient getClient() {

        return Client.getInstance(context);
    }

    @Override
    public String getBaseUrl() {
        //定义baseurl
        return DingBoxConfig.apiBaseUrl;
    }


}
