/*
 * Keeps two fixed button labels as RowScope composables, matching the content slot of Material3
 * buttons; each reads its text through stringResource when it composes, so the label follows the
 * active resource configuration.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miterix.citizen.R

object ComposableSingletonsHistoryScreen {
    /** Button label: pull to refresh */
    internal val lambda_1: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.pull_to_refresh))
        }

    /** Button label: retry */
    internal val lambda_2: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.history_retry))
        }
}
