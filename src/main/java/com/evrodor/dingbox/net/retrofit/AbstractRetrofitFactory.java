/*
 * Builds a Retrofit instance from the subclass's OkHttpClient and base URL, with a Gson JSON
 * converter and the RxJava call adapter so service methods can return Observables. Every call
 * creates a new Retrofit object, while the subclasses hand back a shared client.
 */
package com.evrodor.dingbox.net.retrofit;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class AbstractRetrofitFactory implements IRetrofitCreater {
    private Gson gson;

    public abstract String getBaseUrl();

    public abstract OkHttpClient getClient();


    public Retrofit createRetrofit() {

        // A null gson falls back to GsonConverterFactory's own default Gson; apart from that, both
        // branches configure the builder identically.
        if(gson==null){
            return new Retrofit.Builder()
                    .client(getClient())
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }else{

            return new Retrofit.Builder()
                    .client(getClient())
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
    }
}
