/*
 * Retrofit declarations for downloading a file, checking box firmware and updating box settings,
 * each as an RxJava Observable.
 */
package com.evrodor.dingbox.data.api;

import com.evrodor.dingbox.data.bean.UpdateSetting;
import com.evrodor.dingbox.data.request.ReqSettingConfig;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResCheckBoxFirmware;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface DingSettingApi {

    /**
     * Returns the raw ResponseBody, not a BaseResponse. Retrofit URL-encodes fileName by default,
     * so a slash in it is sent encoded.
     */
    @GET("{fileName}")
    Observable<ResponseBody> downloadFile(@Path("fileName") String fileName);

    /**
     * Sends hwid and the current firmware version as query parameters.
     */
    @GET("sdk/version-check")
    Observable<BaseResponse<ResCheckBoxFirmware>> checkFirmwareVersion(@Query("hwid") String hwid,
            @Query("firmwareVersion") String firmwareVersion);

    @POST("mbox-setting/update-setting")
    Observable<BaseResponse<UpdateSetting>> updateSetting(@Body
    ReqSettingConfig reqSettingConfig);
}
