/*
 * Same lazy double-checked singleton as AuthClient, but built with BaseOkhttpClientBuilder, so it
 * caches responses and sends no token. Only the first caller's Context is used.
 */
package com.evrodor.dingbox.net.client;

import android.content.Context;

import okhttp3.OkHttpClient;

//用于单例的okhttp-client
public class Client {
    private static volatile OkHttpClient instance=null;

    private Client(){

    }



    public static OkHttpClient getInstance(Context context){
        if(instance==null){
            synchronized(Client.class){
                if(instance==null){
                    BaseOkhttpClientBuilder client=new BaseOkhttpClientBuilder(context);
                    instance=client.build();
                }
            }
        }

        return instance;
    }
}
