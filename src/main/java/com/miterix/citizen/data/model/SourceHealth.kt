package com.miterix.citizen.data.model

import kotlinx.serialization.Serializable

/** Health of the detection sources: how many there are, and one warning per failing source. */
@Serializable
data class SourceHealth(
    val count: Int,
    val warnings: List<Warning> = emptyList(),
) {
    @Serializable
    data class Warning(val source: String)
}
