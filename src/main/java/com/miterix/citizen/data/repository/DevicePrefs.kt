package com.miterix.citizen.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The file name is the storage key; renaming it orphans saved device data.
 */
internal val Context.phoenixDataStore by preferencesDataStore(name = "phoenix_prefs")
