/*
 * Serializable payload that sends a client token together with a list of watch areas.
 */
package com.miterix.citizen.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchAreasSyncRequest(
    @SerialName("client_token") val clientToken: String,
    val areas: List<WatchAreaDto>
)
