/*
 * Declares three Retrofit GET endpoints, each sending the given Authorization header value and
 * returning the raw response body for callers to read themselves.
 */
package com.talrorix.labcentral.labapp.webservice

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface API {
    @GET("BatteryMonitor")
    fun getBatteryMonitor(@Header("Authorization") authHeader: String): Call<ResponseBody>

    /**
     * batteryID fills the text after the underscore in the same path segment, so ID 7 requests
     * "RefreshDashReport BatteryInfo_7", with Retrofit URL-encoding the space.
     */
    @GET("RefreshDashReport BatteryInfo_{batteryID}")
    fun getBatteryDetail(@Header("Authorization") authHeader: String,@Path("batteryID") batteryID: String): Call<ResponseBody>

    @GET("GetUserNotifications")
    fun getNotificationInbox(@Header("Authorization") authHeader: String, @Query("user") userName: String): Call<ResponseBody>

}
