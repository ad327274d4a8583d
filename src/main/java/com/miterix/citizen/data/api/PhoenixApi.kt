package com.miterix.citizen.data.api

import com.miterix.citizen.data.model.Detection
import com.miterix.citizen.data.model.SourceHealth
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The backend's v1 endpoints. A non-2xx answer throws. */
interface PhoenixApi {

    /** Detections of the last [window] (such as "24h") inside [bbox], given as "west,south,east,north". */
    @GET("api/detections")
    suspend fun detections(@Query("window") window: String, @Query("bbox") bbox: String): List<Detection>

    /** Sends one citizen report; the answer holds the server's "id" for it. */
    @POST("api/reports")
    suspend fun submitReport(@Body report: JsonObject): JsonObject

    /** Report id → how many other reports and detections corroborate it, for the comma-separated [ids]. */
    @GET("api/reports/corroboration")
    suspend fun corroboration(@Query("ids") ids: String): Map<String, Int>

    @GET("api/sources/health")
    suspend fun sourceHealth(): SourceHealth

    /** The device's reputation, as {"tier": "..."}. */
    @GET("api/devices/{hash}/reputation")
    suspend fun reputation(@Path("hash") deviceHash: String): JsonObject
}
