/*
 * After suspending, stores the view model's current location, or null, in the given state.
 */
package com.miterix.citizen.ui.screens

import androidx.compose.runtime.MutableState

import com.miterix.citizen.viewmodel.AreaAlertsViewModel

private suspend fun loadPendingCenter(
    vm: AreaAlertsViewModel,
    state: MutableState<Pair<Double, Double>?>,
) {
    state.value = vm.currentLocation()
}
