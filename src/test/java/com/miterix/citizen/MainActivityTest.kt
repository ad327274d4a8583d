/*
 * Launches MainActivity under the Android JUnit runner against TestBackend's mock routes and
 * checks the settings screen and the periodic sync it schedules. setUp resets routes and stored
 * preferences and installs a test WorkManager before any launch, so the activity's scheduling
 * lands there. The screen fills in as backend responses arrive, so expected texts are polled on
 * the main looper rather than asserted at once.
 */
package com.miterix.citizen

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.miterix.citizen.TestBackend.context
import com.miterix.citizen.TestBackend.json
import com.miterix.citizen.data.repository.DevicePrefs
import com.miterix.citizen.worker.SyncWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        // Routes match by prefix: the device lookup reports a trusted tier, health reports three
        // sources and no warnings, and the signed feed carries "NONE" so it reads as unsigned.
        TestBackend.reset(
            "/api/devices/" to json("""{"tier":"trusted"}"""),
            "/api/sources/health" to json("""{"count":3,"warnings":[]}"""),
            "/api/detections/signed" to MockResponse(200, headersOf("X-PQC-Integrity", "NONE"), "{}"),
        )
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    /**
     * Polls for up to 10 s until some node has exactly this text.
     */
    private fun waitFor(text: String) = TestBackend.awaitMain {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun startShowsSettingsAndSchedulesSync() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Settings").assertExists()
            val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get()
            // Exactly one enqueued unique work item must exist under WORK_NAME, repeating every 15
            // minutes.
            assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
            assertEquals(15 * 60_000L, work.single().periodicityInfo?.repeatIntervalMillis)
        }
    }

    @Test fun settingsShowBackendStateAndKeepChoices() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("feed: UNSIGNED · no signed feed published yet")
            // The screen must show the stored hash's first eight and last four characters, joined
            // by an ellipsis.
            val hash = runBlocking { DevicePrefs(context).getOrCreateDeviceHash() }
            waitFor("Device ID: ${hash.take(8)}…${hash.takeLast(4)}")
            waitFor("Reputation: TRUSTED")
            waitFor("sources: 3 · warnings: 0")

            // Only the health route is served from here on, so any other request gets 404.
            TestBackend.routes = listOf("/api/sources/health" to json("""{"count":4,"warnings":[{"source":"firms"},{"source":"eumetsat"}]}"""))
            compose.onNodeWithText("Run diagnostics").performScrollTo().performClick()
            waitFor("sources: 4 · warnings: 2")
            waitFor("firms, eumetsat")

            // Exactly one toggleable node must exist; clicking it turns push off, which is
            // confirmed through the stored preference.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            TestBackend.awaitMain { runBlocking { !DevicePrefs(context).pushEnabled.first() } }

            // Choosing Italian must store "it" and re-render the screen, so the English title no
            // longer appears.
            compose.onNodeWithText("Italiano").performScrollTo().performClick()
            waitFor("Impostazioni")
            assertEquals("it", runBlocking { DevicePrefs(context).language.first() })
            assertFalse(compose.onAllNodes(hasText("Settings")).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
