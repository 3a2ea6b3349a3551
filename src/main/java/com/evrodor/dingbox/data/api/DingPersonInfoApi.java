/*
 * Retrofit declarations for reading and updating the user profile, fetching district data and
 * changing the mobile number. Each returns an RxJava Observable of BaseResponse.
 */
package com.evrodor.dingbox.data.api;

import com.evrodor.dingbox.common.baseWidget.WheelView.CustomDoubleDataPickDialog;
import com.evrodor.dingbox.data.bean.PersonInfo;
import com.evrodor.dingbox.data.request.ReqAuthCode;
import com.evrodor.dingbox.data.response.BaseResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface DingPersonInfoApi {

    @GET("profile") Observable<BaseResponse<PersonInfo>> getProfile();

    /**
     * The int passed as last goes out under the query name updatedTime.
     */
    @GET("profile/location-info")
    Observable<BaseResponse<CustomDoubleDataPickDialog.Districts>> getLocationInfo(
            @Query("updatedTime") int last);

    @POST("profile/update") Observable<BaseResponse<String>> updateProfile(
            @Body PersonInfo personInfo);

    /**
     * updateMobileNum and confirmMobileNum post the same ReqAuthCode body to the same path, so
     * only the method names differ.
     */
    @POST("profile/update-mobile-num") Observable<BaseResponse<String>> updateMobileNum(
            @Body ReqAuthCode reqPhoneNum);

    @POST("profile/update-mobile-num") Observable<BaseResponse<String>> confirmMobileNum(
            @Body ReqAuthCode reqPhoneNum);
}
