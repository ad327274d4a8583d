/*
 * Immutable location reading: coordinates plus optional accuracy and UTC timestamp.
 */
package com.miterix.citizen.util

data class LocationFix(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float? = null,
    val fixTsUtc: String? = null
)
