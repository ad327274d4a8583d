package com.miterix.citizen.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.miterix.citizen.data.repository.ReportRepository
import com.miterix.citizen.security.FeedCoverage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the detection fetch for the map screen.
 *
 * Detections are fetched for the visible viewport bbox; the state is exposed as a [StateFlow].
 */
class MapViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = ReportRepository(app)

    private val _state = MutableStateFlow(MapState())
    val state: StateFlow<MapState> = _state.asStateFlow()

    /** Counts the viewport loads; only the newest one's answer reaches the state. */
    private var latestLoad = 0

    /**
     * Fetch the last 24h of detections for the visible viewport bbox. On failure the
     * previously-loaded detections are KEPT and `loadFailed` is raised.
     */
    fun loadForViewport(south: Double, west: Double, north: Double, east: Double) {
        // Each call starts its own coroutine in viewModelScope, which is cancelled when the view
        // model is cleared.
        val load = ++latestLoad
        viewModelScope.launch {
            // Setting loading on a copy keeps the current detections on screen while the fetch
            // runs.
            _state.value = _state.value.copy(loading = true)
            val result = repo.fetchDetectionsOrNull("24h", south, west, north, east)
            // A newer viewport's fetch started meanwhile: this answer is stale and that fetch still loads.
            if (load != latestLoad) return@launch
            // The state is read again after the suspending fetch, so the reducer starts from the
            // latest value.
            _state.value = MapStateReducer.reduce(_state.value, result)
            // Only a successful fetch is published to the feed coverage.
            if (result != null) FeedCoverage.publishMap(result)
        }
    }
}
