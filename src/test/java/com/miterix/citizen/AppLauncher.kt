package com.miterix.citizen

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.miterix.citizen.TestBackend.awaitMain
import com.miterix.citizen.data.model.WatchArea
import com.miterix.citizen.data.repository.AreaAlertStore
import com.miterix.citizen.security.FeedCoverage
import com.miterix.citizen.viewmodel.MapViewModel
import com.miterix.citizen.worker.SyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, which has no Android device: Robolectric hosts MainActivity. The README's
 * start command runs it with -Dcitizen.api.base pointing at the backend stand-in. It prints the texts that the
 * Settings screen shows once the backend has answered, writes target/settings.png, then runs the SyncWorker that
 * MainActivity scheduled and prints the notifications it posts, and last loads the map's detections. -Dwatch.area=LAT,LON,RADIUS_KM,APPROACH_KM first
 * keeps that watch area on the device, so the sync hands it to the backend and the area check watches it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp")
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" ") }

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        System.getProperty("watch.area")?.split(",")?.map(String::toDouble)?.let { (lat, lon, radius, approach) ->
            val now = System.currentTimeMillis()
            runBlocking { AreaAlertStore(context).replaceAll(listOf(WatchArea("home", "Home", lat, lon, radius, approach, true, now, now))) }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            awaitMain {
                val shown = texts()
                shown.any { it.startsWith("feed: ") && "NOT_CHECKED" !in it } && shown.any { it.startsWith("sources: ") } &&
                    shown.any { Regex("Device ID: \\w{8}…\\w{4}").matches(it) } && shown.any { Regex("Reputation: \\w+").matches(it) }
            }
            texts().forEach { println("screen: $it") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/settings.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("screenshot: target/settings.png")

        val workManager = WorkManager.getInstance(context)
        val id = workManager.getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(id)
        var ran = false
        awaitMain {
            val state = workManager.getWorkInfoById(id).get()!!.state
            ran = ran || state == WorkInfo.State.RUNNING
            ran && state == WorkInfo.State.ENQUEUED
        }
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        println("sync ran; notifications: ${posted.size}")
        posted.forEach { println("notification: ${it.extras.getCharSequence("android.title")}\n${it.extras.getCharSequence("android.text")}") }

        // The map's detection fetch, for the area around Sicily.
        val map = MapViewModel(context as Application)
        map.loadForViewport(36.5, 12.0, 38.5, 15.7)
        awaitMain { map.state.value.detections.isNotEmpty() || map.state.value.loadFailed }
        println("map: ${map.state.value.detections.size} detections, ${FeedCoverage.mapFires.value?.size} published to the feed coverage")
    }
}
