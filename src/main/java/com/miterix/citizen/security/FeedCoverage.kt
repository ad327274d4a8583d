package com.miterix.citizen.security

import com.miterix.citizen.data.model.Detection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.math.abs

object FeedCoverage {

    /** Snímek požárů, které mapa naposledy publikovala. */
    data class MapFire(val id: String?, val lat: Double, val lon: Double)
    private val _mapFires = MutableStateFlow<List<MapFire>?>(null)
    val mapFires: StateFlow<List<MapFire>?> = _mapFires
    fun publishMap(detections: List<Detection>) {
        // Uses lng when lon is null. A null id is kept, so compare counts that fire in total but
        // can never cover it.
        _mapFires.value = detections.map { MapFire(it.id?.toString(), it.lat, it.lon ?: it.lng) }
    }

    data class Coverage(val covered: Int, val total: Int, val positionMismatch: Int)

    /**
     * |rozdíl| souřadnic, pod kterým bod z ověřeného výpisu POČÍTÁME jako shodný s daty v mapě.
     * To je JOIN tolerance (na jakou blízkost dát do pozice shodu mezi dvěma zdroji).
     */
    const val POS_TOL_DEG = 0.001

    /** { "rows": [ { id, lat, lon } ] } → { id → Pos }; neúplné řádky se přeskočí. */
    data class Pos(val lat: Double, val lon: Double)
    fun parseRows(body: ByteArray): Map<String, Pos> {
        /**
         * A root that is not an object throws; a missing or non-array "rows" gives an empty map.
         */
        val rows = Json.parseToJsonElement(body.toString(Charsets.UTF_8))
            .jsonObject["rows"] as? JsonArray ?: return emptyMap()
        val out = HashMap<String, Pos>(rows.size * 2)
        for (el in rows) {
            val r = el as? JsonObject ?: continue
            val id = (r["id"] as? JsonPrimitive)?.content ?: continue
            val lat = (r["lat"] as? JsonPrimitive)?.doubleOrNull ?: continue
            val lon = (r["lon"] as? JsonPrimitive)?.doubleOrNull ?: continue
            // With duplicate ids, the last row wins.
            out[id] = Pos(lat, lon)
        }
        return out
    }

    /** Průnik požárů z mapy s ověřeným výpisem na |rozdíl| souřadnic ≤ [POS_TOL_DEG];
     *  požár nalezený s jinou pozicí se počítá jako nesoulad pozice. */
    fun compare(map: List<MapFire>, verified: Map<String, Pos>): Coverage {
        var covered = 0
        var mismatch = 0
        for (m in map) {
            val id = m.id ?: continue
            val v = verified[id] ?: continue
            // Both axes must be within tolerance; 0.001° of latitude is about 111 m.
            if (abs(v.lat - m.lat) <= POS_TOL_DEG && abs(v.lon - m.lon) <= POS_TOL_DEG) covered++
            else mismatch++
        }
        // total counts every map fire, including ones absent from the verified list.
        return Coverage(covered, map.size, mismatch)
    }

    fun formatAge(seconds: Long): String {
        // Negative ages format like positive ones; e.g. 3725 gives "1 h 2 min".
        val s = abs(seconds)
        return when {
            s < 60 -> "$s s"
            s < 3600 -> "${s / 60} min"
            s < 86400 -> "${s / 3600} h ${(s % 3600) / 60} min"
            else -> "${s / 86400} d ${(s % 86400) / 3600} h"
        }
    }

}
