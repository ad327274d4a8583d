/*
 * Drives SyncWorker and AreaAlertChecker against TestBackend's scripted routes, then reads back
 * the DataStores and the notifications posted under Robolectric. The fire fixtures sit at fixed
 * distances north of Home, so the expected counts follow from distance alone.
 */
package com.miterix.citizen

import android.app.NotificationManager
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.miterix.citizen.TestBackend.context
import com.miterix.citizen.TestBackend.json
import com.miterix.citizen.alerts.AreaAlertChecker
import com.miterix.citizen.data.model.WatchArea
import com.miterix.citizen.data.repository.AreaAlertStore
import com.miterix.citizen.data.repository.DevicePrefs
import com.miterix.citizen.data.repository.ReportRepository
import com.miterix.citizen.data.repository.areaAlertDataStore
import com.miterix.citizen.data.repository.phoenixDataStore
import com.miterix.citizen.util.LocationProvider
import com.miterix.citizen.worker.SyncWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackgroundTest {
    // Centre of "Home"; the fires lie about 5 km (inside), 15 km (approaching) and 40 km (outside) north of it.
    private val home = WatchArea("a1", "Home", 38.0, 13.0, 10.0, 10.0, true, 1, 1)
    /**
     * Fire 2 sends lng, exercising the fallback; at 5.0, 15.0 and 40.0 km against radius 10 and
     * reach 20 they count 1 inside, 1 approaching and 1 dropped, since the route answers whatever
     * bbox is asked.
     */
    private val fires = """[{"id":1,"lat":38.045,"lon":13.0},{"id":2,"lat":38.135,"lng":13.0},{"id":3,"lat":38.36,"lon":13.0}]"""

    /** The server's answer to a sync: [areas] as they stand on it. */
    private fun serverAreas(vararg areas: WatchArea) = json(
        areas.joinToString(",", """{"areas":[""", "]}") {
            """{"area_id":"${it.id}","label":"${it.label}","lat":${it.lat},"lon":${it.lon},"radius_km":${it.radiusKm},
               "approach_km":${it.approachKm},"enabled":${if (it.enabled) 1 else 0}}"""
        }
    )

    /**
     * Robolectric's shadow keeps every notification posted during the test.
     */
    private fun notifications() =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * doWork runs the worker directly, without scheduling, and setRunAttemptCount lets a test pose
     * as a later retry.
     */
    private fun runWorker(attempt: Int = 0) =
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).setRunAttemptCount(attempt).build().doWork() }

    @Test fun syncWorkerSendsRefreshesAndChecksAreas() {
        TestBackend.reset(
            "/api/reports/corroboration" to json("""{"r1":2}"""),
            "/api/reports" to json("""{"id":"r1"}"""),
            "/api/v2/watch-areas/sync" to serverAreas(home),
            "/api/detections" to json(fires),
        )
        // One queued report makes the drain send a POST and receive id r1.
        runBlocking { context.phoenixDataStore.edit { it[ReportRepository.OUTBOX] = """[{"lat":38.0,"lon":13.0}]""" } }

        assertEquals(Result.success(), runWorker())
        // The asserted order shows the outbox is sent before corroboration is refreshed, and the
        // area sync comes before the detection fetch.
        assertEquals(
            listOf("/api/reports", "/api/reports/corroboration", "/api/v2/watch-areas/sync", "/api/detections"),
            TestBackend.requests().map { it.url.encodedPath },
        )
        // The counts map is kept as the JSON text of the server's answer.
        assertEquals("""{"r1":2}""", runBlocking { context.phoenixDataStore.data.first()[ReportRepository.CORROBORATION] })
        val text = notifications().single().extras.getCharSequence("android.text").toString()
        // One area with one fire inside and one approaching gives a single-bullet summary in the
        // app's English strings.
        assertEquals("• Home: 1 inside, 1 approaching", text)
    }

    @Test fun syncWorkerRetriesAFailedSendThenFails() {
        TestBackend.reset("/api/reports" to MockResponse(500))
        runBlocking { context.phoenixDataStore.edit { it[ReportRepository.OUTBOX] = """[{"lat":38.0}]""" } }
        // The same failing send asks for a retry at attempt 2 and fails at attempt 3.
        assertEquals(Result.retry(), runWorker(attempt = 2))
        assertEquals(Result.failure(), runWorker(attempt = 3))
    }

    @Test fun syncWorkerSucceedsWhenTheAlertCheckFails() {
        TestBackend.reset("/api/v2/watch-areas/sync" to MockResponse(500))
        // With the sync failing and the stored areas unreadable, the alert check has nothing to go
        // on; the worker still reports success.
        runBlocking { context.areaAlertDataStore.edit { it[AreaAlertStore.AREAS] = "not json" } }
        assertEquals(Result.success(), runWorker())
    }

    @Test fun runCheckCountsByDistanceSkipsDisabledAndNotifiesOnlyWithPushOn() {
        // Paused's 50 km radius would hold all three fires, so any count from it would show; being
        // disabled, it must be absent and ranAreas is 1.
        val paused = WatchArea("a2", "Paused", 38.0, 13.0, 50.0, 10.0, false, 1, 1)
        TestBackend.reset("/api/v2/watch-areas/sync" to serverAreas(home, paused), "/api/detections" to json(fires))
        // With push off the counts are still computed and returned, but nothing is posted.
        runBlocking { DevicePrefs(context).setPushEnabled(false) }
        val quiet = runBlocking { AreaAlertChecker(context).runCheck() }
        assertEquals(AreaAlertChecker.CheckSummary(1, listOf(AreaAlertChecker.AreaResult("Home", true, 1, 1))), quiet)
        assertEquals(0, notifications().size)

        runBlocking { DevicePrefs(context).setPushEnabled(true) }
        runBlocking { AreaAlertChecker(context).runCheck() }
        assertEquals(1, notifications().size)
    }

    @Test fun runCheckLeavesAnAreaUncheckedWhenItsFetchFails() {
        // A failed fetch marks Home unchecked with zero counts, which also keeps the notification
        // back.
        TestBackend.reset("/api/v2/watch-areas/sync" to serverAreas(home), "/api/detections" to MockResponse(500))
        val summary = runBlocking { AreaAlertChecker(context).runCheck() }
        assertEquals(listOf(AreaAlertChecker.AreaResult("Home", false, 0, 0)), summary.results)
        assertEquals(0, notifications().size)
    }

    @Test fun locationIsNullWithoutPermission() {
        // No location permission is granted here, and the call gives null rather than throwing.
        assertNull(runBlocking { LocationProvider(context).currentFixOrNull() })
    }
}
