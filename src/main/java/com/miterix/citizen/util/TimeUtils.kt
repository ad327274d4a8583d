package com.miterix.citizen.util

import java.time.Instant
import java.time.temporal.ChronoUnit

object TimeUtils {
    /** Epoch milliseconds as UTC ISO-8601 to the second, such as "2026-08-01T12:00:00Z". */
    fun epochMillisToUtcIso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
}
