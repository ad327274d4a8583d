/*
 * Holds the report form title as a LazyItemScope composable, usable only as lazy list item
 * content.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miterix.citizen.R

object ComposableSingletonsReportFormScreen {
    /**
     * Unlike the other holders, this field is public; its style comes from the current
     * MaterialTheme.
     */
    val lambda_1: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.report_form_title),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
}
