/*
 * Sends the device's local watch areas and tombstones to the server in one request, then replaces
 * the local areas with the server's answer. syncNow reads the device hash, areas and tombstones,
 * builds one DTO list in which live areas carry deleted=0 and tombstones carry deleted=1, and
 * posts it. Any failure before a usable response returns false without writing the store.
 * Timestamps cross the wire as UTC ISO-8601 text at whole-second precision.
 */
package com.miterix.citizen.data.repository

import com.miterix.citizen.data.api.NetworkModule
import com.miterix.citizen.data.api.PhoenixApiV2
import com.miterix.citizen.data.model.WatchArea
import com.miterix.citizen.data.model.WatchAreaDto
import com.miterix.citizen.data.model.WatchAreasSyncRequest
import com.miterix.citizen.data.model.WatchAreasSyncResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class WatchAreaSyncRepository(
    private val store: AreaAlertStore,
    private val prefs: DevicePrefs,
    private val api: PhoenixApiV2 = NetworkModule.apiV2
) {

    /**
     * The literal 'Z' with the zone forced to UTC keeps format and parse consistent; milliseconds
     * are dropped, so 1700000000123 parses back as 1700000000000.
     */
    private val isoUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private fun iso(ms: Long): String {
        // A zero or negative time is sent as the current time.
        val ts = if (ms > 0) ms else System.currentTimeMillis()
        return isoUtc.format(Date(ts))
    }
    /**
     * Unparseable text gives null, letting the caller fall back to the current time.
     */
    private fun parseIso(s: String): Long? = runCatching { isoUtc.parse(s)?.time }.getOrNull()

    /** One-shot sync; returns true if server reconciled & we updated local cache. */
    suspend fun syncNow(): Boolean {
        val deviceHash = runCatching { prefs.getOrCreateDeviceHash() }.getOrNull()
        // Without a hash the request has no device identity, so the sync stops before reading the
        // store.
        if (deviceHash.isNullOrBlank()) return false

        // A failed read becomes empty rather than aborting the sync.
        val local   = runCatching { store.getAreas() }.getOrElse { emptyList() }
        val tombs   = runCatching { store.getTombstones() }.getOrElse { emptyMap() }

        // Build client payload (non-deleted rows + tombstones)
        val payload = buildList {
            // Sends updatedUtc, else createdUtc; if both are 0, iso sends now.
            local.forEach { w ->
                add(
                    WatchAreaDto(
                        areaId      = w.id,
                        label       = w.label,
                        lat         = w.lat,
                        lon         = w.lon,
                        radiusKm    = w.radiusKm,
                        approachKm  = w.approachKm,
                        enabled     = if (w.enabled) 1 else 0,
                        deleted     = 0,
                        tsUpdated   = iso(if (w.updatedUtc > 0) w.updatedUtc else w.createdUtc)
                    )
                )
            }
            // Only id, deleted and tsUpdated carry meaning here; the other fields are fixed
            // fillers.
            tombs.forEach { (id, ts) ->
                add(
                    WatchAreaDto(
                        areaId      = id,
                        label       = "",
                        lat         = 0.0,
                        lon         = 0.0,
                        radiusKm    = 10.0,
                        approachKm  = 10.0,
                        enabled     = 0,
                        deleted     = 1,
                        tsUpdated   = iso(ts)
                    )
                )
            }
        }

        // An exception, a non-success status or a null body all end the sync with false and the
        // store untouched.
        val resp: WatchAreasSyncResponse = runCatching {
            val r = api.watchAreasSync(WatchAreasSyncRequest(deviceHash, payload))
            if (r.isSuccessful) r.body() else null
        }.getOrNull() ?: return false

        // Apply authoritative server state to local store
        val serverActive = resp.areas.filter { it.deleted == 0 }
        // Matching by id keeps the local createdUtc and supplies a label when the server's is
        // blank; areas new to this device get createdUtc now.
        val mapped = serverActive.map { dto ->
            val existing = local.firstOrNull { it.id == dto.areaId }
            WatchArea(
                id         = dto.areaId,
                label      = dto.label.ifBlank { existing?.label ?: "Area" },
                lat        = dto.lat,
                lon        = dto.lon,
                radiusKm   = dto.radiusKm,
                approachKm = dto.approachKm,
                enabled    = dto.enabled != 0,
                createdUtc = existing?.createdUtc ?: System.currentTimeMillis(),
                // accept tsUpdated here too (server -> client)
                updatedUtc = dto.tsUpdated?.let { parseIso(it) } ?: System.currentTimeMillis()
            )
        }
        // Local areas missing from the server's active list are dropped.
        store.replaceAll(mapped)

        // Clears only the ids the server reports, else every tombstone sent; e.g. tombstones {a,
        // b} with deletedAreaIds [a] clear a and keep b for the next sync.
        val toClear = if (resp.deletedAreaIds.isNotEmpty()) resp.deletedAreaIds else tombs.keys.toList()
        store.clearTombstones(toClear)
        return true
    }
}
