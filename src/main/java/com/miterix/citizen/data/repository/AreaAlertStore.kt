package com.miterix.citizen.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The file name is the storage key; renaming it orphans existing saved alerts.
 */
internal val Context.areaAlertDataStore by preferencesDataStore(name = "area_alerts_prefs")
