/*
 * Renders a scrollable settings page made of titled cards. Each value comes from a state flow on
 * the view model or on the FeedIntegrity and FeedCoverage objects, read through collectAsState, so
 * a new emission recomposes the cards that read it. Actions go the other way. Chips, the switch
 * and the diagnostics button call view-model methods, grant buttons launch runtime permission
 * requests, and link buttons start a view intent. SettingsSection gives every card the same frame,
 * and PermissionRow chooses between a granted mark and a grant button.
 */
package com.miterix.citizen.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.miterix.citizen.BuildConfig
import com.miterix.citizen.R
import com.miterix.citizen.data.model.SourceHealth
import com.miterix.citizen.security.FeedCoverage
import com.miterix.citizen.security.FeedIntegrity
import com.miterix.citizen.viewmodel.SettingsViewModel

/**
 * SettingsScreen.
 *
 * Cards:
 *  - Language (system / en / it)
 *  - Device info (hash + reputation tier)
 *  - Notifications (push toggle)
 *  - Permissions (location/camera/notifications + grant buttons)
 *  - Diagnostic (sources health)
 *  - Privacy / About / Credits
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun SettingsScreen(
    model: SettingsViewModel = viewModel(),
) {
    // Read here because LocalContext can only be read in composable scope, not inside the onClick
    // lambdas that later call startActivity on it.
    val context = LocalContext.current
    // Each delegated value reads the flow's current state on access. Smart casts do not work on
    // delegated properties, which is why health and mapFires are unwrapped with !! again and again
    // below.
    val language by model.language.collectAsState()
    val pushEnabled by model.pushEnabled.collectAsState()
    val deviceHash by model.deviceHash.collectAsState()
    val tier by model.reputationTier.collectAsState()
    val health by model.health.collectAsState()
    val integrity by FeedIntegrity.last.collectAsState()
    val mapFires by FeedCoverage.mapFires.collectAsState()

    // The feed-integrity check runs when the screen opens, and again from the Diagnostic card.
    val scope = rememberCoroutineScope()
    // Keying remember on scope keeps one action object across recompositions. The launch effect
    // and the Diagnostic button therefore share the same instance, and a new one is built only if
    // the scope changes.
    val integrityCheck = remember(scope) { FeedIntegrityCheckAction(scope) }
    // With Unit as the key, the block runs once when this composable enters composition and is not
    // restarted on recomposition. It is cancelled when the screen leaves composition.
    LaunchedEffect(Unit, block = SettingsCheckLaunchBlock(integrityCheck))

    // Each state tracks one permission. Reading status.isGranted below recomposes that row when
    // the user answers the system dialog.
    val locPerm = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
    val camPerm = rememberPermissionState(Manifest.permission.CAMERA)
    val notPerm = rememberPermissionState(Manifest.permission.POST_NOTIFICATIONS)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.settings_title),
            style = MaterialTheme.typography.headlineSmall,
        )

        // Language card
        SettingsSection(title = stringResource(R.string.settings_language)) {
            // Each pair holds a stored language code and its label resource. The code is passed to
            // selectLanguage and compared against language.
            val langs = listOf(
                "system" to R.string.settings_lang_system,
                "en" to R.string.settings_lang_en,
                "it" to R.string.settings_lang_it,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for ((code, lbl) in langs) {
                    // A chip is selected only on an exact code match, so a stored value other than
                    // these three leaves every chip unselected.
                    FilterChip(
                        selected = language == code,
                        onClick = { model.selectLanguage(code) },
                        label = { Text(stringResource(lbl)) },
                    )
                }
            }
        }

        // Device info card
        SettingsSection(title = stringResource(R.string.settings_device)) {
            // Shows the first 8 and last 4 characters. A 40-character hash shows characters 1–8
            // and 37–40, while a hash shorter than 12 characters shows overlapping parts.
            Text(stringResource(R.string.settings_device_hash) + ": " + deviceHash.take(8) + "…" + deviceHash.takeLast(4))
            Text(stringResource(R.string.settings_reputation) + ": " + tier.uppercase())
        }

        // Notifications card
        SettingsSection(title = stringResource(R.string.settings_notifications)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_push_toggle), modifier = Modifier.weight(1f))
                // The switch position follows pushEnabled. It moves only after setPushEnabled
                // leads to a new emission, not on the tap itself.
                Switch(checked = pushEnabled, onCheckedChange = { model.setPushEnabled(it) })
            }
        }

        // Permissions card
        SettingsSection(title = stringResource(R.string.settings_permissions)) {
            // Every row is built the same way, pairing a label with the matching permission
            // state's grant status and request launcher.
            PermissionRow(R.string.settings_perm_location, locPerm.status.isGranted, onGrant = { locPerm.launchPermissionRequest() })
            PermissionRow(R.string.settings_perm_camera, camPerm.status.isGranted, onGrant = { camPerm.launchPermissionRequest() })
            PermissionRow(R.string.settings_perm_notifications, notPerm.status.isGranted, onGrant = { notPerm.launchPermissionRequest() })
        }

        // Diagnostic card
        SettingsSection(title = stringResource(R.string.settings_diagnostic)) {
            // A null health means no result has arrived yet. Otherwise an empty warnings list
            // reads as OK and any warning at all reads as degraded.
            Text(when {
                health == null -> stringResource(R.string.loading)
                health!!.warnings.isEmpty() -> stringResource(R.string.settings_diag_ok)
                else -> stringResource(R.string.settings_diag_degraded)
            })
            if (health != null) {
                Text("sources: ${health!!.count} · warnings: ${health!!.warnings.size}", style = MaterialTheme.typography.bodySmall)
                if (health!!.warnings.isNotEmpty()) {
                    // Only the first five warning sources are named. With seven warnings, five
                    // names appear while the line above still reports 7.
                    Text(health!!.warnings.take(5).joinToString(", ") { it.source }, style = MaterialTheme.typography.labelSmall)
                }
            }
            TextButton(onClick = { model.runDiagnostics() }) { Text(stringResource(R.string.settings_run_diagnostics)) }
            // ageSeconds is optional. When it is null, orEmpty yields an empty suffix instead of a
            // separator with nothing after it.
            val age = integrity.ageSeconds?.let { " · " + FeedCoverage.formatAge(it) }.orEmpty()
            Text("feed: ${integrity.verdict} · ${integrity.detail}$age", style = MaterialTheme.typography.bodySmall)
            // Copied into a local so it smart-casts to non-null inside the check below, unlike the
            // delegated mapFires.
            val verified = integrity.verifiedFires
            // Coverage is computed only when both the map's fires and the verified set are
            // present, and it is recomputed on every recomposition of this card.
            if (mapFires != null && verified != null) {
                val coverage = FeedCoverage.compare(mapFires!!, verified)
                Text(
                    "verified: ${coverage.covered}/${coverage.total} · position mismatches: ${coverage.positionMismatch}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The remembered action is passed directly as the click handler.
            TextButton(onClick = integrityCheck) { SettingsScreenDiagCheckLabel1(this) }
        }

        // Privacy card
        SettingsSection(title = stringResource(R.string.settings_privacy)) {
            // Builds a view intent for the privacy page and starts it with the captured context,
            // leaving the choice of app to the system.
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")))
            }) { Text(stringResource(R.string.settings_view_privacy)) }
        }

        // About card
        SettingsSection(title = stringResource(R.string.settings_about)) {
            // Shows the version name with the version code in parentheses, both read from the
            // generated build config.
            Text(stringResource(R.string.settings_version) + ": ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/licenses")))
            }) { Text(stringResource(R.string.settings_open_licenses)) }
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.about_credits), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Wraps each card's content in a full-width card with a title, a divider and 12 dp padding. The
 * content lambda is placed after the divider, so every card has the same heading layout.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Divider(modifier = Modifier.padding(vertical = 6.dp))
            content()
        }
    }
}

/**
 * The label takes the remaining width through weight, so the mark or button sits at the right
 * edge. Once the permission is granted no button is shown, and nothing here offers a way to revoke
 * it.
 */
@Composable
private fun PermissionRow(labelRes: Int, granted: Boolean, onGrant: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(labelRes), modifier = Modifier.weight(1f))
        if (granted) {
            Text("✅")
        } else {
            TextButton(onClick = onGrant) { Text(stringResource(R.string.settings_grant_permission)) }
        }
    }
}
