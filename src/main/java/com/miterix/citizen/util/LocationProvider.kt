/*
 * Reads the device position from the fused location client and turns it into a LocationFix,
 * returning null instead of throwing when permission is missing, no location is known, or the
 * lookup fails. currentFixOrNull does the work, and currentOrNull narrows its result to a
 * latitude/longitude pair.
 */
package com.miterix.citizen.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.tasks.await

class LocationProvider(private val context: Context) {

    suspend fun currentFixOrNull(): LocationFix? {
        // Only fine permission is checked, so a coarse-only grant also yields null.
        if (!hasFinePermission()) return null
        val client = LocationServices.getFusedLocationProviderClient(context)
        return try {
            // Request current location, then fall back to the last known one
            val location: Location? = client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
                ?: client.lastLocation.await()

            // Null when neither request returned a location; accuracy is kept only if the platform
            // reports one.
            location?.let { loc ->
                LocationFix(
                    lat = loc.latitude,
                    lon = loc.longitude,
                    accuracyM = if (loc.hasAccuracy()) loc.accuracy else null,
                    fixTsUtc = TimeUtils.epochMillisToUtcIso(loc.time)
                )
            }
        } catch (_: Throwable) {
            // Any exception from either await becomes null.
            null
        }
    }

    /**
     * Drops accuracy and timestamp, and is null whenever currentFixOrNull is.
     */
    suspend fun currentOrNull(): Pair<Double, Double>? {
        val fix = currentFixOrNull() ?: return null
        return fix.lat to fix.lon
    }

    private fun hasFinePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
}
