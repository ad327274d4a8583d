/*
 * Composable row content that renders the map_report_here string resource as a single Text,
 * resolved for the current configuration; it does not use the RowScope argument.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miterix.citizen.R

internal object MapScreenReportHereLabel : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(stringResource(R.string.map_report_here))
    }
}
