/*
 * Serializable record of one watch area: centre latitude and longitude, kilometre radii, integer
 * enabled and deleted fields, and an optional update timestamp.
 */
package com.miterix.citizen.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * On decoding, fields with defaults may be absent, but area_id, lat and lon must be present.
 */
@Serializable
data class WatchAreaDto(
    @SerialName("area_id") val areaId: String,
    val label: String = "",
    val lat: Double,
    val lon: Double,
    @SerialName("radius_km") val radiusKm: Double = 10.0,
    @SerialName("approach_km") val approachKm: Double = 10.0,
    val enabled: Int = 1,
    val deleted: Int = 0,
    @SerialName("ts_updated") val tsUpdated: String? = null,
)
