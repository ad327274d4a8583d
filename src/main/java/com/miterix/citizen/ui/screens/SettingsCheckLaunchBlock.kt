/*
 * Wraps a plain callback as a suspend block that can be passed to launch; it ignores the coroutine
 * scope argument.
 */
package com.miterix.citizen.ui.screens

import kotlinx.coroutines.CoroutineScope

internal class SettingsCheckLaunchBlock(
    private val check: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        check()
    }
}
