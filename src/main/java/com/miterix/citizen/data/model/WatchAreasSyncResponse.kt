package com.miterix.citizen.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's state after a sync: its areas, and the ids of the tombstones it applied. */
@Serializable
data class WatchAreasSyncResponse(
    val areas: List<WatchAreaDto> = emptyList(),
    @SerialName("deleted_area_ids") val deletedAreaIds: List<String> = emptyList(),
)
