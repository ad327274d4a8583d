/*
 * Tests the watch-area sync, the map's detection loading and the report outbox against
 * TestBackend's scripted HTTP answers, reading state back straight from the DataStores. The sync
 * tests seed one local area and two tombstones. They then check the request body, and what the
 * store holds after the server's answer or after an error.
 */
package com.miterix.citizen

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miterix.citizen.TestBackend.context
import com.miterix.citizen.TestBackend.json
import com.miterix.citizen.data.model.WatchArea
import com.miterix.citizen.data.repository.AreaAlertStore
import com.miterix.citizen.data.repository.DevicePrefs
import com.miterix.citizen.data.repository.ReportRepository
import com.miterix.citizen.data.repository.WatchAreaSyncRepository
import com.miterix.citizen.data.repository.areaAlertDataStore
import com.miterix.citizen.data.repository.phoenixDataStore
import com.miterix.citizen.security.FeedCoverage
import com.miterix.citizen.viewmodel.MapViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    private val store = AreaAlertStore(context)
    /**
     * 1_700_000_100_000 ms is 2023-11-14T22:15:00Z, the value the sent ts_updated must carry.
     */
    private val local = WatchArea("a1", "Home", 38.1, 13.3, 10.0, 5.0, true, 1_700_000_000_000, 1_700_000_100_000)

    private fun seedAreas() = runBlocking {
        store.replaceAll(listOf(local))
        // Tombstones are kept as JSON mapping a deleted area's id to its deletion time in ms.
        context.areaAlertDataStore.edit { it[AreaAlertStore.TOMBSTONES] = """{"t1":1700000200000,"t2":1700000300000}""" }
    }

    private fun sync() = runBlocking { WatchAreaSyncRepository(store, DevicePrefs(context)).syncNow() }

    @Test fun syncNowSendsLocalStateAndAppliesTheServers() {
        TestBackend.reset(
            "/api/v2/watch-areas/sync" to json(
                """{"areas":[{"area_id":"s1","label":"","lat":37.5,"lon":15.0,"ts_updated":"2026-01-02T03:04:05Z"},
                   {"area_id":"gone","lat":1.0,"lon":1.0,"deleted":1}],"deleted_area_ids":["t1"]}"""
            ),
        )
        seedAreas()
        assertTrue(sync())

        val sent = Json.parseToJsonElement(TestBackend.requests().single().body!!.utf8()).jsonObject
        assertEquals(runBlocking { DevicePrefs(context).getOrCreateDeviceHash() }, sent.getValue("client_token").jsonPrimitive.content)
        val areas = sent.getValue("areas").jsonArray.map { it.jsonObject }
        // The live area comes first, then the tombstones in their stored order.
        assertEquals(listOf("a1", "t1", "t2"), areas.map { it.getValue("area_id").jsonPrimitive.content })
        assertEquals("2023-11-14T22:15:00Z", areas[0].getValue("ts_updated").jsonPrimitive.content)
        // Tombstones go out with deleted = 1 and live areas without the field.
        assertEquals(listOf(null, "1", "1"), areas.map { it["deleted"]?.toString() })

        val kept = runBlocking { store.getAreas() }
        // The server's list replaces the local one: a1 is dropped because the server did not
        // return it, and "gone" because it is deleted.
        assertEquals(listOf("s1"), kept.map { it.id })
        // The empty label from the server is kept as "Area".
        assertEquals("Area", kept[0].label)
        // 2026-01-02T03:04:05Z parses to 1_767_323_045 s, stored in ms.
        assertEquals(1_767_323_045_000, kept[0].updatedUtc)
        // The acknowledged t1 is cleared, while t2 stays for the next sync.
        assertEquals(mapOf("t2" to 1_700_000_300_000), runBlocking { store.getTombstones() })
    }

    @Test fun syncNowHttpErrorLeavesTheStore() {
        TestBackend.reset("/api/v2/watch-areas/sync" to MockResponse(500))
        seedAreas()
        // An HTTP 500 makes syncNow return false and leaves both the areas and the tombstones as
        // seeded.
        assertFalse(sync())
        assertEquals(listOf(local), runBlocking { store.getAreas() })
        assertEquals(setOf("t1", "t2"), runBlocking { store.getTombstones() }.keys)
    }

    @Test fun mapViewModelReplacesAndPublishesOnSuccessKeepsOnFailure() {
        // One detection uses lng and the other lon; both become MapFires with string ids.
        TestBackend.reset("/api/detections" to json("""[{"id":7,"lat":38.1,"lng":13.3},{"id":8,"lat":38.2,"lon":13.4}]"""))
        val model = MapViewModel(TestBackend.context as android.app.Application)
        model.loadForViewport(37.0, 12.0, 39.0, 14.0)
        TestBackend.awaitMain { model.state.value.detections.isNotEmpty() && !model.state.value.loading }
        val url = TestBackend.requests().single().url
        assertEquals("24h", url.queryParameter("window"))
        // loadForViewport takes south, west, north, east, and the bbox goes out as
        // west,south,east,north.
        assertEquals("12.0,37.0,14.0,39.0", url.queryParameter("bbox"))
        assertEquals(
            listOf(FeedCoverage.MapFire("7", 38.1, 13.3), FeedCoverage.MapFire("8", 38.2, 13.4)),
            FeedCoverage.mapFires.value,
        )

        // Only the route changes, so the next load fails while the model keeps its state.
        TestBackend.routes = listOf("/api/detections" to MockResponse(500))
        model.loadForViewport(37.0, 12.0, 39.0, 14.0)
        TestBackend.awaitMain { model.state.value.loadFailed }
        // A failed load keeps the two earlier detections and clears loading.
        assertEquals(2, model.state.value.detections.size)
        assertFalse(model.state.value.loading)
    }

    @Test fun mapViewModelKeepsTheNewestViewportWhenAnEarlierFetchAnswersLast() {
        // The first viewport's request, matched by its query starting bbox=0.0, is answered 300 ms
        // late, so it arrives after the second viewport's answer.
        val slow = json("""[{"id":1,"lat":1.5,"lng":0.5}]""").newBuilder().headersDelay(300, TimeUnit.MILLISECONDS).build()
        TestBackend.reset("/api/detections?window=24h&bbox=0.0" to slow, "/api/detections" to json("""[{"id":2,"lat":38.1,"lng":13.3}]"""))
        val model = MapViewModel(TestBackend.context as android.app.Application)
        model.loadForViewport(1.0, 0.0, 2.0, 1.0)
        model.loadForViewport(37.0, 12.0, 39.0, 14.0)
        TestBackend.awaitMain { model.state.value.detections.isNotEmpty() }
        // The sleep outlasts the 300 ms delay so the stale answer has landed; idling the main
        // looper then runs anything it posted.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the newest viewport's detection is kept and published to FeedCoverage.
        assertEquals(listOf(2L), model.state.value.detections.map { it.id })
        assertEquals(listOf("2"), FeedCoverage.mapFires.value?.map { it.id })
        assertFalse(model.state.value.loading)
    }

    private fun queue(vararg reports: String) = runBlocking {
        // The outbox is stored as one JSON array string.
        context.phoenixDataStore.edit { it[ReportRepository.OUTBOX] = reports.joinToString(",", "[", "]") }
    }

    private fun outbox() = runBlocking { context.phoenixDataStore.data.first()[ReportRepository.OUTBOX] }

    @Test fun drainQueueSendsAndEmptiesTheOutbox() {
        TestBackend.reset("/api/reports" to json("""{"id":"r9"}"""))
        queue("""{"lat":38.1,"lon":13.3}""", """{"lat":38.2,"lon":13.4}""")
        runBlocking { ReportRepository(context).drainQueue() }

        val sent = TestBackend.requests().map { Json.parseToJsonElement(it.body!!.utf8()).jsonObject }
        // Reports go out in queue order.
        assertEquals(listOf("38.1", "38.2"), sent.map { it.getValue("lat").jsonPrimitive.content })
        val hash = runBlocking { DevicePrefs(context).getOrCreateDeviceHash() }
        assertTrue(sent.all { it.getValue("client_token").jsonPrimitive.content == hash })
        // After a full drain the outbox holds an empty array rather than being removed.
        assertEquals("[]", outbox())
        // Both sends answer r9, and the set keeps it once.
        assertEquals(setOf("r9"), runBlocking { context.phoenixDataStore.data.first()[ReportRepository.SENT_IDS] })
    }

    @Test fun drainQueueThrowsAndKeepsTheOutboxOnFailure() {
        TestBackend.reset("/api/reports" to MockResponse(503))
        queue("""{"lat":38.1,"lon":13.3}""")
        // A 503 makes drainQueue throw, and the report stays in the outbox exactly as stored.
        assertTrue(runCatching { runBlocking { ReportRepository(context).drainQueue() } }.isFailure)
        assertEquals("""[{"lat":38.1,"lon":13.3}]""", outbox())
    }
}
