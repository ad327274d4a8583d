package com.miterix.citizen

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.miterix.citizen.data.repository.areaAlertDataStore
import com.miterix.citizen.data.repository.phoenixDataStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.robolectric.Shadows.shadowOf

/**
 * The mock backend that the app is pointed at (NetworkModule reads the base URL once, so it is started before
 * the app's code runs and then kept), and the reset of what the app keeps between tests.
 */
object TestBackend {
    /** Request-target (path and query) prefix → response, first match wins; anything else is answered 404. */
    @Volatile var routes: List<Pair<String, MockResponse>> = emptyList()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes.firstOrNull { request.target.startsWith(it.first) }?.second ?: MockResponse(404)
        }
        start()
        System.setProperty("citizen.api.base", url("/").toString())
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Serves [routes], forgets earlier requests, and clears the app's kept data. */
    fun reset(vararg routes: Pair<String, MockResponse>) {
        this.routes = routes.toList()
        requests()
        runBlocking {
            context.phoenixDataStore.edit { it.clear() }
            context.areaAlertDataStore.edit { it.clear() }
        }
    }

    /** The requests received since the last call. */
    fun requests(): List<RecordedRequest> = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    fun json(body: String, code: Int = 200) = MockResponse(code, headersOf("Content-Type", "application/json"), body)

    /** Runs the main looper until [done] holds. */
    fun awaitMain(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
