package com.miterix.citizen.viewmodel

import com.miterix.citizen.data.model.Detection

/**
 * Pure fetch-result → MapState transition.
 */
object MapStateReducer {

    /**
     * Apply a fetch [result] to the previous [prev] state, always clearing `loading`.
     *
     * · non-null result → success: clear `loadFailed`, replace `detections`.
     * · null result     → failure: raise `loadFailed` and KEEP the last-known
     *   `detections` (do NOT clear them).
     */
    fun reduce(prev: MapState, result: List<Detection>?): MapState =
        if (result == null) prev.copy(loading = false, loadFailed = true)
        else prev.copy(loading = false, loadFailed = false, detections = result)
}
