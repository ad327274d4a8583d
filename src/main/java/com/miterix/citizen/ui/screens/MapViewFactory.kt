/*
 * Returns a factory that ignores its Context and yields the already-created MapView.
 */
package com.miterix.citizen.ui.screens

import android.content.Context

import org.osmdroid.views.MapView

private fun mapViewFactory(mapView: MapView): (Context) -> MapView = { mapView }
