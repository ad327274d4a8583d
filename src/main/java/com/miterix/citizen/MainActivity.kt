/*
 * Starts the app: it makes sure WorkManager is set up, enqueues the periodic SyncWorker under its
 * unique name, and then composes the Settings screen. The screen sits inside InLanguage, which
 * reads the language from SettingsViewModel's flow. When that setting changes, the content
 * recomposes under a Context and Configuration carrying the chosen locales.
 */
package com.miterix.citizen

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.LocaleList
import android.view.ContextThemeWrapper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.miterix.citizen.ui.screens.SettingsScreen
import com.miterix.citizen.viewmodel.SettingsViewModel
import com.miterix.citizen.worker.SyncWorker
import java.util.concurrent.TimeUnit

/** The launcher: schedules the background sync and shows the Settings screen. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The libraries' manifests are not merged into this app's, so WorkManager is initialised here.
        if (!WorkManager.isInitialized()) {
            // A second initialize call throws, so this only runs when nothing has set WorkManager
            // up yet; a test can set up its own WorkManager before the activity starts, and that
            // one is kept.
            WorkManager.initialize(applicationContext, androidx.work.Configuration.Builder().build())
        }
        // With KEEP, work already enqueued under this name stays as it is, so each onCreate, such
        // as after a rotation, neither duplicates the job nor restarts its 15-minute period, which
        // is WorkManager's minimum interval.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            SyncWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build(),
        )
        setContent {
            // viewModel() ties the model to the activity, so it outlives configuration changes and
            // its flows keep their values.
            val model: SettingsViewModel = viewModel()
            val language by model.language.collectAsState()
            MaterialTheme {
                Surface {
                    InLanguage(language) { SettingsScreen(model) }
                }
            }
        }
    }
}

/** Shows [content] in the chosen language: "system" follows the device, any other code is a language tag. */
@Composable
private fun InLanguage(language: String, content: @Composable () -> Unit) {
    val base = LocalContext.current
    // The copy keeps every field of the current configuration and changes only the locales;
    // "system" takes the device's own locales, and a tag such as "pt-BR" becomes a one-entry
    // LocaleList.
    val config = Configuration(LocalConfiguration.current).apply {
        setLocales(if (language == "system") Resources.getSystem().configuration.locales else LocaleList.forLanguageTags(language))
    }
    // Configuration compares by value, so a new wrapper is built only when the language or the
    // outer configuration changes; applyOverrideConfiguration must run before the wrapper's
    // resources are first read, hence right after construction.
    val localized = remember(base, config) {
        ContextThemeWrapper(base, base.theme).apply { applyOverrideConfiguration(config) }
    }
    // Compose's resource lookups read both locals, so strings in content resolve in the chosen
    // locale.
    CompositionLocalProvider(LocalContext provides localized, LocalConfiguration provides config, content = content)
}
