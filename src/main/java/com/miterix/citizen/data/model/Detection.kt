package com.miterix.citizen.data.model

import kotlinx.serialization.Serializable

/**
 * One fire detection from the backend feed. Some sources send the longitude as lon, others as lng.
 */
@Serializable
data class Detection(
    val id: Long? = null,
    val lat: Double,
    val lon: Double? = null,
    val lng: Double = 0.0,
)
