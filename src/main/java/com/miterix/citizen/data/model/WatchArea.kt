package com.miterix.citizen.data.model

import kotlinx.serialization.Serializable

/** A watch area as kept on the device; times are epoch milliseconds. */
@Serializable
data class WatchArea(
    val id: String,
    val label: String,
    val lat: Double,
    val lon: Double,
    val radiusKm: Double,
    val approachKm: Double,
    val enabled: Boolean,
    val createdUtc: Long,
    val updatedUtc: Long,
)
