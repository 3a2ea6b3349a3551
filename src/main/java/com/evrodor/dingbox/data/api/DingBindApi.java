/*
 * Retrofit declarations for box and user tokens, bind status, and binding or unbinding boxes and
 * users. Each call returns an RxJava Observable of BaseResponse, and each path is relative to the
 * Retrofit base URL.
 */
package com.evrodor.dingbox.data.api;

import com.evrodor.dingbox.data.request.ReqBoxsStatus;
import com.evrodor.dingbox.data.request.ReqHwid;
import com.evrodor.dingbox.data.request.ReqUnBindBox;
import com.evrodor.dingbox.data.request.ReqUpdateRemoteBindStatus;
import com.evrodor.dingbox.data.request.ReqUserInfo;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.data.response.ResBoxToken;
import com.evrodor.dingbox.data.response.ResStatus;
import com.evrodor.dingbox.data.response.ResUserToken;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface DingBindApi {
    /**
     * hwid travels in the request body here, while getBoxToken sends it as a query parameter.
     */
    @POST("sdk/generate-mbox-token")
    Observable<BaseResponse<ResBoxToken>> generateBoxToken(@Body ReqHwid reqHwid);

    @POST("sdk/achieve-user-token") Observable<BaseResponse<ResUserToken>> getUserToken(
            @Body ReqUserInfo reqUserInfo);

    //向服务器请求盒子的token
    @GET("sdk/achieve-mbox-token") Observable<BaseResponse<ResBoxToken>> getBoxToken(
            @Query("hwid") String hwid);

    /**
     * The reply carries a list of ResStatus instead of a single object.
     */
    @POST("sdk/achieve-mbox-bind-status")
    Observable<BaseResponse<List<ResStatus>>> getBindStatus(@Body ReqBoxsStatus reqBoxsStatus);

    /**
     * Raw BaseResponse: callers get only the envelope, with no typed data.
     */
    @POST("bind-mbox/bind")
    Observable<BaseResponse> bindBox(@Body ReqUpdateRemoteBindStatus reqUpdateRemoteBindStatus);

    @POST("sdk/unbind-mbox")
    Observable<BaseResponse> unbindBox(@Body ReqUnBindBox reqUnBindBox);

    @POST("sdk/unbind-user") Observable<BaseResponse> unbindUser(@Body ReqHwid reqHwid);

    @GET("mbox/list") Observable<BaseResponse<List<ResBindBox>>> getBoundBoxes();

    /**
     * Unlike the other bind calls this is a GET, with hwid and an int action as query parameters.
     */
    @GET("sdk/gprs-bind-mbox")
    Observable<BaseResponse> gprsBindBox(@Query("hwid") String hwid, @Query("action") int action);
}
