/*
 * Builds a callback that passes the map's current center latitude and longitude to onSave.
 */
package com.miterix.citizen.ui.screens

import org.osmdroid.views.MapView

private fun saveMapCenterAction(
    mapView: MapView,
    onSave: (Double, Double) -> Unit,
): () -> Unit = {
    val c = mapView.mapCenter
    onSave(c.latitude, c.longitude)
}
