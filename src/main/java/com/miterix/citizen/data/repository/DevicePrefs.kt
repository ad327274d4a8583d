package com.miterix.citizen.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The file name is the storage key; renaming it orphans saved device data.
 */
internal val Context.phoenixDataStore by preferencesDataStore(name = "phoenix_prefs")

/** The device's own data: its anonymous hash and the user's settings. */
class DevicePrefs(private val context: Context) {

    /** 64 hex characters from 32 random bytes, made on first use and kept from then on. */
    suspend fun getOrCreateDeviceHash(): String {
        var hash = ""
        context.phoenixDataStore.edit { p ->
            hash = p[DEVICE_HASH] ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
                .also { p[DEVICE_HASH] = it }
        }
        return hash
    }

    /** "system", "en" or "it". */
    val language: Flow<String> = context.phoenixDataStore.data.map { it[LANGUAGE] ?: "system" }

    suspend fun setLanguage(code: String) {
        context.phoenixDataStore.edit { it[LANGUAGE] = code }
    }

    /** Area-alert notifications; on until the user turns them off. */
    val pushEnabled: Flow<Boolean> = context.phoenixDataStore.data.map { it[PUSH_ENABLED] ?: true }

    suspend fun setPushEnabled(enabled: Boolean) {
        context.phoenixDataStore.edit { it[PUSH_ENABLED] = enabled }
    }

    private companion object {
        val DEVICE_HASH = stringPreferencesKey("device_hash")
        val LANGUAGE = stringPreferencesKey("language")
        val PUSH_ENABLED = booleanPreferencesKey("push_enabled")
    }
}
