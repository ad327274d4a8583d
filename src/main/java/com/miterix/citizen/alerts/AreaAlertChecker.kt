/*
 * Checks each enabled watch area for recent fires and posts one summary notification. runCheck
 * first tries a watch-area sync so the store can hold the server's areas, then checks the areas
 * one after another. For each area, check turns its reach into a latitude/longitude box, fetches
 * the last 24 h of detections in it, and splits them by great-circle distance into inside and
 * approaching. Areas whose fetch failed stay in the summary as unchecked. notify renders the
 * summary through AreaCheckSummaryText.
 */
package com.miterix.citizen.alerts

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.miterix.citizen.R
import com.miterix.citizen.data.model.WatchArea
import com.miterix.citizen.data.repository.AreaAlertStore
import com.miterix.citizen.data.repository.DevicePrefs
import com.miterix.citizen.data.repository.ReportRepository
import com.miterix.citizen.data.repository.WatchAreaSyncRepository
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.first

/**
 * One pass over the enabled watch areas: counts the fires of the last 24 h inside each area and approaching it
 * (within radiusKm + approachKm of its centre), and notifies when there are any and push alerts are on.
 */
class AreaAlertChecker(private val context: Context) {

    /**
     * checked is false only when the detection fetch failed; inside and approaching are then 0.
     */
    data class AreaResult(val label: String, val checked: Boolean, val inside: Int, val approaching: Int)

    /**
     * ranAreas is the number of enabled areas, which runCheck also uses as the size of results.
     */
    data class CheckSummary(val ranAreas: Int, val results: List<AreaResult>)

    suspend fun runCheck(): CheckSummary {
        val store = AreaAlertStore(context)
        val prefs = DevicePrefs(context)
        // Best effort: on failure the areas kept on the device are checked.
        runCatching { WatchAreaSyncRepository(store, prefs).syncNow() }
        val repo = ReportRepository(context)
        /**
         * Read after the sync, so areas the server sent are included; disabled areas are neither
         * checked nor counted.
         */
        val areas = store.getAreas().filter { it.enabled }
        val summary = CheckSummary(areas.size, areas.map { check(repo, it) })
        /**
         * Nothing is posted unless at least one fire was counted, so a run where every fetch
         * failed stays silent; the push setting is read from its current stored value.
         */
        if (summary.results.any { it.inside + it.approaching > 0 } && prefs.pushEnabled.first()) notify(summary)
        return summary
    }

    private suspend fun check(repo: ReportRepository, area: WatchArea): AreaResult {
        // Example: radius 10 and approach 10 at lat 38.0 give a reach of 20 km, so dLat ≈
        // 20/111.32 ≈ 0.180° and dLon ≈ 20/(111.32·0.788) ≈ 0.228°, since a degree of longitude
        // shrinks with cos(lat).
        val reachKm = area.radiusKm + area.approachKm
        val dLat = reachKm / KM_PER_DEG
        val dLon = reachKm / (KM_PER_DEG * cos(Math.toRadians(area.lat)))
        // The box only narrows the fetch: its corners lie farther than reachKm, so the counts
        // below filter by true distance; null yields an unchecked result.
        val fires = repo.fetchDetectionsOrNull("24h", area.lat - dLat, area.lon - dLon, area.lat + dLat, area.lon + dLon)
            ?: return AreaResult(area.label, checked = false, inside = 0, approaching = 0)
        // When lon is absent, lng is used; it defaults to 0.0.
        val distances = fires.map { distanceKm(area.lat, area.lon, it.lat, it.lon ?: it.lng) }
        return AreaResult(
            area.label,
            checked = true,
            inside = distances.count { it <= area.radiusKm },
            approaching = distances.count { it > area.radiusKm && it <= reachKm },
        )
    }

    private fun notify(summary: CheckSummary) {
        val manager = NotificationManagerCompat.from(context)
        // The channel is registered on every notify; re-registering the same id is allowed on
        // Android and does not change its importance after the first time.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.channel_area))
                .setDescription(context.getString(R.string.channel_area_desc))
                .build()
        )
        val text = AreaCheckSummaryText.render(
            summary,
            none = context.getString(R.string.alerts_check_none),
            clear = context.getString(R.string.alerts_check_clear),
            inside = context.getString(R.string.alerts_inside),
            approaching = context.getString(R.string.alerts_approaching),
            failed = context.getString(R.string.error_network),
        )
        // BigTextStyle lets the several-line summary show in full when expanded.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(R.string.alerts_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        // A fixed id makes each new summary replace the previous one instead of stacking.
        manager.notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "area_alerts"
        const val NOTIFICATION_ID = 1001
        /**
         * KM_PER_DEG approximates one degree of latitude in km; EARTH_RADIUS_KM is the mean radius
         * used by the haversine.
         */
        const val KM_PER_DEG = 111.32
        const val EARTH_RADIUS_KM = 6371.0

        /** Great-circle (haversine) distance. */
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * EARTH_RADIUS_KM * asin(sqrt(h))
        }
    }
}
