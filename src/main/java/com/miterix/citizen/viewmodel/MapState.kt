package com.miterix.citizen.viewmodel

import com.miterix.citizen.data.model.Detection

/** Screen state of the map, owned by [MapViewModel]. */
data class MapState(
    val detections: List<Detection> = emptyList(),
    val loading: Boolean = false,
    /** True when the last refresh failed; the previously loaded detections are kept. */
    val loadFailed: Boolean = false,
)
