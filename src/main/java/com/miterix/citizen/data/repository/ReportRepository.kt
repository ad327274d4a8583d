package com.miterix.citizen.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.miterix.citizen.data.api.NetworkModule
import com.miterix.citizen.data.api.PhoenixApi
import com.miterix.citizen.data.model.Detection
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Detections from the backend, and the outbox of citizen reports: reports wait in it (as JSON objects) until
 * they are sent; the server ids of those sent are kept, with their corroboration.
 */
class ReportRepository(
    private val context: Context,
    private val api: PhoenixApi = NetworkModule.api,
) {

    /** Detections of the last [window] inside the bbox; null on any failure. */
    suspend fun fetchDetectionsOrNull(
        window: String,
        south: Double,
        west: Double,
        north: Double,
        east: Double,
    ): List<Detection>? = runCatching { api.detections(window, "$west,$south,$east,$north") }.getOrNull()

    /**
     * Sends the waiting reports in order, each stamped with the device hash. A sent report leaves the outbox;
     * a failed send throws, leaving it and those after it queued.
     */
    suspend fun drainQueue() {
        val deviceHash = DevicePrefs(context).getOrCreateDeviceHash()
        for (report in outbox(context.phoenixDataStore.data.first())) {
            val receipt = api.submitReport(JsonObject(report + ("client_token" to JsonPrimitive(deviceHash))))
            val id = receipt.getValue("id").jsonPrimitive.content
            context.phoenixDataStore.edit { p ->
                p[OUTBOX] = Json.encodeToString(outbox(p) - report)
                p[SENT_IDS] = p[SENT_IDS].orEmpty() + id
            }
        }
    }

    /** Fetches and keeps the corroboration of the reports sent so far; throws when the fetch fails. */
    suspend fun refreshCorroboration() {
        val ids = context.phoenixDataStore.data.first()[SENT_IDS].orEmpty()
        if (ids.isEmpty()) return
        val counts = api.corroboration(ids.sorted().joinToString(","))
        context.phoenixDataStore.edit { it[CORROBORATION] = Json.encodeToString(counts) }
    }

    private fun outbox(p: Preferences): List<JsonObject> =
        p[OUTBOX]?.let { Json.decodeFromString<List<JsonObject>>(it) }.orEmpty()

    internal companion object {
        val OUTBOX = stringPreferencesKey("report_outbox")
        val SENT_IDS = stringSetPreferencesKey("sent_report_ids")
        val CORROBORATION = stringPreferencesKey("report_corroboration")
    }
}
