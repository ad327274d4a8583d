/*
 * Composable row content that renders the settings_diag_check string resource as Text and ignores
 * its RowScope receiver; its output matches SettingsScreenDiagCheckLabel2.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miterix.citizen.R

internal object SettingsScreenDiagCheckLabel1 : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(stringResource(R.string.settings_diag_check))
    }
}
