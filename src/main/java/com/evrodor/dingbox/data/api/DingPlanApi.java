/*
 * Retrofit declarations for medication plans, medicines, intake records and search. Plan and
 * record calls identify the box by hwid, either as a query parameter or inside a request object.
 * Each returns an RxJava Observable of BaseResponse.
 */
package com.evrodor.dingbox.data.api;

import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.bean.PlanDetailDate;
import com.evrodor.dingbox.data.request.ReqAddMedRecord;
import com.evrodor.dingbox.data.request.ReqAddMedicine;
import com.evrodor.dingbox.data.request.ReqAddPlan;
import com.evrodor.dingbox.data.request.ReqHwid;
import com.evrodor.dingbox.data.request.ReqMedRecommendTime;
import com.evrodor.dingbox.data.request.ReqStartPlan;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResAddMedicine;
import com.evrodor.dingbox.data.response.ResAddPlan;
import com.evrodor.dingbox.data.response.ResMedUnits;
import com.evrodor.dingbox.data.response.ResRecords;
import com.evrodor.dingbox.data.response.ResSearchHistory;
import com.evrodor.dingbox.data.response.ResSearchResult;
import com.evrodor.dingbox.data.response.ResSuccessUpdatePlan;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface DingPlanApi {

    @GET("mplan-item/list") Observable<BaseResponse<List<MedPlan>>> getPlanItems(
            @Query("hwid") String hwid);

    @POST("medicine/add") Observable<BaseResponse<ResAddMedicine>> addMedicine(
            @Body ReqAddMedicine reqAddMedicine);

    /**
     * Paged search: pageCount and pageNum are sent with the name as query parameters.
     */
    @GET("medicine/search") Observable<BaseResponse<ResSearchResult>> searchMedicine(
            @Query("medicineName") String medicineName, @Query("pageCount") int pageCount,
            @Query("pageNum") int pageNum);

    /**
     * Add and update share ReqAddPlan and ResAddPlan and differ only in path.
     */
    @POST("mplan-item/add") Observable<BaseResponse<ResAddPlan>> addPlanItem(
            @Body ReqAddPlan reqAddPlan);

    @POST("mplan-item/update") Observable<BaseResponse<ResAddPlan>> updatePlanItem(
            @Body ReqAddPlan reqAddPlan);

    /**
     * Adding a record returns a list of MedRecord, not a single record.
     */
    @POST("mrecord/add") Observable<BaseResponse<List<MedRecord>>> addMedRecord(
            @Body ReqAddMedRecord reqAddMedRecord);

    @POST("mplan-item/success/update")
    Observable<BaseResponse<ResSuccessUpdatePlan>> updatePlanSuccess(
            @Body ReqStartPlan reqStartPlan);

    /**
     * Raw BaseResponse with no typed payload; the box is chosen by the hwid in the body.
     */
    @POST("mplan/stop") Observable<BaseResponse> stopPlan(@Body ReqHwid reqHwid);

    /**
     * startTime is an int query parameter sent together with hwid.
     */
    @GET("mrecord/list") Observable<BaseResponse<ResRecords>> getRecords(
            @Query("startTime") int startTime, @Query("hwid") String hwid);

    @POST("mplan-item/plan-times/recommend")
    Observable<BaseResponse<List<MedPlan>>> recommendPlanTimes(
            @Body ReqMedRecommendTime reqMedRecommendTime);

    @GET("mrecord/dates-status")
    Observable<BaseResponse<List<PlanDetailDate>>> getDatesStatus(@Query("hwid") String hwid);

    /**
     * Paged like searchMedicine, but without a name.
     */
    @GET("medicine/history") Observable<BaseResponse<ResSearchHistory>> getSearchHistory(
            @Query("pageCount") int pageCount, @Query("pageNum") int pageNum);

    @GET("medicine/unit")
    Observable<BaseResponse<ResMedUnits>> getMedUnits();
}
