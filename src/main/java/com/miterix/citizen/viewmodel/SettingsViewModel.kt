package com.miterix.citizen.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.miterix.citizen.data.api.NetworkModule
import com.miterix.citizen.data.model.SourceHealth
import com.miterix.citizen.data.repository.DevicePrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

/**
 * State of the Settings screen: the kept settings, the device hash and its reputation tier, and the health of
 * the detection sources (loaded when the model starts and again on [runDiagnostics]).
 */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = DevicePrefs(app)

    val language: StateFlow<String> = prefs.language.stateIn(viewModelScope, SharingStarted.Eagerly, "system")

    val pushEnabled: StateFlow<Boolean> = prefs.pushEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    private val _deviceHash = MutableStateFlow("")
    val deviceHash: StateFlow<String> = _deviceHash.asStateFlow()

    private val _reputationTier = MutableStateFlow("")
    val reputationTier: StateFlow<String> = _reputationTier.asStateFlow()

    private val _health = MutableStateFlow<SourceHealth?>(null)
    val health: StateFlow<SourceHealth?> = _health.asStateFlow()

    init {
        viewModelScope.launch {
            val hash = prefs.getOrCreateDeviceHash()
            _deviceHash.value = hash
            // Without an answer the tier stays empty.
            runCatching { NetworkModule.api.reputation(hash).getValue("tier").jsonPrimitive.content }
                .onSuccess { _reputationTier.value = it }
        }
        runDiagnostics()
    }

    fun selectLanguage(code: String) {
        viewModelScope.launch { prefs.setLanguage(code) }
    }

    fun setPushEnabled(enabled: Boolean) {
        viewModelScope.launch { prefs.setPushEnabled(enabled) }
    }

    /** A failed load keeps the last health shown. */
    fun runDiagnostics() {
        viewModelScope.launch {
            runCatching { NetworkModule.api.sourceHealth() }.onSuccess { _health.value = it }
        }
    }
}
