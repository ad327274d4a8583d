package com.miterix.citizen.data.api

import com.miterix.citizen.data.model.WatchAreasSyncRequest
import com.miterix.citizen.data.model.WatchAreasSyncResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** The backend's v2 endpoints. */
interface PhoenixApiV2 {

    /** Sends this device's areas and tombstones; the answer is the server's reconciled state. */
    @POST("api/v2/watch-areas/sync")
    suspend fun watchAreasSync(@Body request: WatchAreasSyncRequest): Response<WatchAreasSyncResponse>
}
