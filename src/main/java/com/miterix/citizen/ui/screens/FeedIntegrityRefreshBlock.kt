package com.miterix.citizen.ui.screens

import com.miterix.citizen.data.api.NetworkModule
import com.miterix.citizen.security.FeedIntegrity
import kotlinx.coroutines.CoroutineScope

internal class FeedIntegrityRefreshBlock : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The refresh goes through NetworkModule's client against the backend's base URL.
        FeedIntegrity.refresh(
            NetworkModule.okHttp,
            NetworkModule.baseUrl
        )
    }
}
