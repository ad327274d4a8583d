package com.miterix.citizen.util

import android.content.Context

class IntegrityProvider(private val context: Context) {
    companion object {
        // Google Cloud project number used for integrity requests
        const val CLOUD_PROJECT_NUMBER: Long = 0L
    }

    // Integrity checks are disabled; no token is ever produced.
    suspend fun requestTokenOrNull(): String? {
        // Callers must treat a null token as the normal result.
        return null
    }
}
