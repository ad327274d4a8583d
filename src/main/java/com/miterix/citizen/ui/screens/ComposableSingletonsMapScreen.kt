package com.miterix.citizen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miterix.citizen.R
import java.util.Locale

/**
 * The second label reads Locale.getDefault() at each composition instead of a string resource. Any
 * language other than Italian gets the English text.
 */
object ComposableSingletonsMapScreen {
    /** Button label: report here */
    internal val lambda_1: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.map_report_here),
            )
        }

    /** "I see this too" button label, Italian when the default locale is Italian */
    internal val lambda_2: @Composable RowScope.() -> Unit =
        {
            Text(
                text = if (Locale.getDefault().language == "it") "👁  Anch'io vedo questo" else "👁  I see this too",
            )
        }
}
