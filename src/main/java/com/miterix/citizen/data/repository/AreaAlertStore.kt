/*
 * Keeps the device's watch areas and its tombstone map as two JSON strings in one preferences
 * DataStore. Reads take the first snapshot of the data flow and decode it, and a missing key
 * yields an empty collection. Writes go through edit, so each change is one atomic update.
 */
package com.miterix.citizen.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.miterix.citizen.data.model.WatchArea
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal val Context.areaAlertDataStore by preferencesDataStore(name = "area_alerts_prefs")

/**
 * The device's watch areas, and the tombstones (area id → deletion time, epoch ms) of areas deleted here that
 * the server has not yet confirmed. Both are kept as JSON.
 */
class AreaAlertStore(private val context: Context) {

    // An absent key gives an empty list; a stored string that does not decode as a list of
    // WatchArea makes decodeFromString throw to the caller.
    suspend fun getAreas(): List<WatchArea> =
        context.areaAlertDataStore.data.first()[AREAS]?.let { Json.decodeFromString<List<WatchArea>>(it) }.orEmpty()

    suspend fun getTombstones(): Map<String, Long> = tombstones(context.areaAlertDataStore.data.first())

    suspend fun replaceAll(areas: List<WatchArea>) {
        // Overwrites the whole list with no merge, so callers must pass every area to keep.
        context.areaAlertDataStore.edit { it[AREAS] = Json.encodeToString(areas) }
    }

    suspend fun clearTombstones(ids: List<String>) {
        // Reading and rewriting inside one edit removes ids from the map as currently stored; ids
        // not present are ignored, e.g. {a:5, b:7} minus [a, c] leaves {b:7}.
        context.areaAlertDataStore.edit { p -> p[TOMBSTONES] = Json.encodeToString(tombstones(p) - ids.toSet()) }
    }

    private fun tombstones(p: Preferences): Map<String, Long> =
        p[TOMBSTONES]?.let { Json.decodeFromString<Map<String, Long>>(it) }.orEmpty()

    internal companion object {
        val AREAS = stringPreferencesKey("areas")
        val TOMBSTONES = stringPreferencesKey("tombstones")
    }
}
