/*
 * Builds a callback that deletes the given area through the view model by its id, then clears the
 * delete target.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.runtime.MutableState

import com.miterix.citizen.data.model.WatchArea
import com.miterix.citizen.viewmodel.AreaAlertsViewModel

private fun deleteAreaAction(
    vm: AreaAlertsViewModel,
    area: WatchArea,
    deleteTarget: MutableState<WatchArea?>,
): () -> Unit = {
    vm.delete(area.id)
    deleteTarget.value = null
}
