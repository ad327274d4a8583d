package com.miterix.citizen.data.api

import com.miterix.citizen.BuildConfig
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Singleton network seam.
 *
 * Retrofit + OkHttp are built once, lazily, and shared between [api] and
 * [apiV2].
 */
object NetworkModule {

        internal val json = Json {
                ignoreUnknownKeys = true
                isLenient = true
                // A null or unknown enum value for a non-nullable property that has a default
                // decodes to the default instead of failing.
                coerceInputValues = true
        }

    /**
     * Where the backend lives: the system property citizen.api.base when it is set (a host pointing the app at
     * another server), else [BuildConfig.API_BASE_URL]. Read once, at start.
     */
    val baseUrl: String = System.getProperty("citizen.api.base") ?: BuildConfig.API_BASE_URL

    val okHttp: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    /**
     * Both services share this instance, so they use one base URL and one OkHttp connection pool.
     */
    internal val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

        val api: PhoenixApi by lazy { retrofit.create(PhoenixApi::class.java) }

        val apiV2: PhoenixApiV2 by lazy { retrofit.create(PhoenixApiV2::class.java) }

}
