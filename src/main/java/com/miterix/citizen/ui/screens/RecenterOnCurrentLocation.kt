/*
 * Fetches the current location and passes it to the recenter callback, doing nothing when it is
 * null.
 */
package com.miterix.citizen.ui.screens

import com.miterix.citizen.viewmodel.AreaAlertsViewModel

private suspend fun recenterOnCurrentLocation(
    vm: AreaAlertsViewModel,
    recenter: (Double, Double) -> Unit,
) {
    vm.currentLocation()?.let { (lat, lon) -> recenter(lat, lon) }
}
