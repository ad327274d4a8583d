/*
 * Each invocation launches a FeedIntegrityRefreshBlock coroutine in the given scope and does not
 * wait for it to finish.
 */
package com.miterix.citizen.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedIntegrityCheckAction(
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = FeedIntegrityRefreshBlock())
    }
}
