/*
 * Builds a callback that clears the pending delete target by setting it to null.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.runtime.MutableState

import com.miterix.citizen.data.model.WatchArea

private fun clearDeleteTarget(
    deleteTarget: MutableState<WatchArea?>
): () -> Unit = { deleteTarget.value = null }
