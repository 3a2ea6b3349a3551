/*
 * Retrofit interface with one GET that returns campaign pictures in a BaseResponse, as an RxJava
 * Observable.
 */
package com.evrodor.dingbox.data.api;

import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResCampaignPics;

import retrofit2.http.GET;

import rx.Observable;

public interface DingAppApi {

    @GET("promotion/pic")
    Observable<BaseResponse<ResCampaignPics>> getCampaignPics();
}
