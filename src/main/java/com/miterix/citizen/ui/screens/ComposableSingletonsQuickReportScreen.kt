/*
 * Provides the "more" and "close" labels as RowScope composables created once with the object;
 * stringResource resolves the text each time a label composes, so the active resource
 * configuration decides the language.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miterix.citizen.R

object ComposableSingletonsQuickReportScreen {
    /** TextButton label: more */
    internal val lambda_1: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.quick_report_more))
        }

    /** TextButton label: close */
    internal val lambda_2: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.close))
        }
}
