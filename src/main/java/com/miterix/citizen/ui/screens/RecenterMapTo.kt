/*
 * Returns a callback that animates the map to a latitude and longitude, then sets zoom 12.
 */
package com.miterix.citizen.ui.screens

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal fun recenterMapTo(mapView: MapView): (Double, Double) -> Unit = { lat, lon ->
    mapView.controller.animateTo(GeoPoint(lat, lon))
    mapView.controller.setZoom(12.0)
}
