/*
 * Composable row content that shows a hardcoded label: the Italian wording when the default
 * locale's language is exactly "it", and the English wording for any other language.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.Locale

internal object MapScreenSeeThisLabel : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (Locale.getDefault().language == "it")
                "👁  Anch'io vedo questo"
            else "👁  I see this too"
        )
    }
}
