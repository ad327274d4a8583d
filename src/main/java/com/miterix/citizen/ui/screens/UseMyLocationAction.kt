/*
 * Builds a callback that hands onUseMyLocation a recenter function bound to this map view.
 */
package com.miterix.citizen.ui.screens

import org.osmdroid.views.MapView

private fun useMyLocationAction(
    onUseMyLocation: ((Double, Double) -> Unit) -> Unit,
    mapView: MapView,
): () -> Unit = { onUseMyLocation(recenterMapTo(mapView)) }
