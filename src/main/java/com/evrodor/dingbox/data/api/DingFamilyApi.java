/*
 * Retrofit declarations for family notifications, members, member settings and membership
 * applications. Reads are GETs, and changes are POSTs with a request object as body. Each returns
 * an RxJava Observable of BaseResponse.
 */
package com.evrodor.dingbox.data.api;

import com.evrodor.dingbox.data.request.ReqFamilyAdd;
import com.evrodor.dingbox.data.request.ReqFamilyApply;
import com.evrodor.dingbox.data.request.ReqFamilyDel;
import com.evrodor.dingbox.data.request.ReqFamilySetting;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResFamily;
import com.evrodor.dingbox.data.response.ResFamilyNotifycation;
import com.evrodor.dingbox.data.response.ResFamilyRequest;
import com.evrodor.dingbox.data.response.ResFamilySetting;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface DingFamilyApi {

    @GET("family/notification")
    Observable<BaseResponse<ResFamilyNotifycation>> getNotifications();

    /**
     * memberUserId is sent as an int query parameter.
     */
    @GET("family/member/setting") Observable<BaseResponse<ResFamilySetting>> getMemberSetting(
            @Query("memberUserId") int memberUserId);

    @GET("family/member/list") Observable<BaseResponse<List<ResFamily>>> getMemberList();

    /**
     * add, delete and update-setting all return only a String payload.
     */
    @POST("family/member-apply/add") Observable<BaseResponse<String>> addMemberApply(
            @Body ReqFamilyAdd reqFamilyAdd);

    /**
     * Processing an application returns a list of ResFamilyRequest, the same type that
     * getMemberApplyList returns.
     */
    @POST("family/member-apply/process")
    Observable<BaseResponse<List<ResFamilyRequest>>> processMemberApply(
            @Body ReqFamilyApply reqFamilyApply);

    @POST("family/member/delete") Observable<BaseResponse<String>> deleteMember(
            @Body ReqFamilyDel reqFamilyDel);

    @POST("family/member/update-setting") Observable<BaseResponse<String>> updateMemberSetting(
            @Body ReqFamilySetting reqFamilySetting);

    @GET("family/member-apply/list")
    Observable<BaseResponse<List<ResFamilyRequest>>> getMemberApplyList();
}
