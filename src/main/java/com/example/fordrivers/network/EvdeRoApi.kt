/*
 * Declares the Retrofit endpoints the app calls; RetrofitClient builds their implementation. The
 * two POSTs send form-encoded fields and read ApiResponse through Gson. getActiveLoads returns the
 * raw body, so the caller can parse it and see the HTTP code.
 */
package com.example.fordrivers.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The calls the app makes to its API server. ok tells whether the server accepted the request;
 * message is its explanation, if any.
 */
data class ApiResponse(val ok: Boolean, val message: String?)

interface EvdeRoApi {

    @FormUrlEncoded
    @POST("api/offers")
    suspend fun submitOffer(
        @Field("load_id") loadId: Long,
        @Field("phone") phone: String,
        @Field("currency") currency: String,
        @Field("comment") comment: String
    ): ApiResponse

    // A JSON array of loads with snake_case keys; read by fetchActiveLoads with the store's rules.
    @GET("api/active-loads")
    suspend fun getActiveLoads(): Response<ResponseBody>

    /**
     * Fields are encoded in declaration order, and the tracking tests expect exactly token, lat,
     * lon, track_type, order_4logist.
     */
    @FormUrlEncoded
    @POST("api/driver-point")
    suspend fun sendDriverPoint(
        @Field("token") token: String,
        @Field("lat") lat: Double,
        @Field("lon") lon: Double,
        @Field("track_type") trackType: String,
        @Field("order_4logist") order4logist: String
    ): ApiResponse
}
