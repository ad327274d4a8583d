package com.miterix.citizen.alerts

/** Pure formatter: turns one check pass's summary into the user-facing status
 *  text, one line per area, using the given per-state phrases. */
object AreaCheckSummaryText {
    /**
     * Returns none when no area ran, and failed when results is empty. An unchecked row shows
     * failed even with counts; otherwise one nonzero count lists both.
     */
    fun render(
        summary: AreaAlertChecker.CheckSummary,
        none: String,
        clear: String,
        inside: String,
        approaching: String,
        failed: String,
    ): String =
        if (summary.ranAreas == 0) none
        else summary.results.joinToString("\n") { r ->
            if (!r.checked) {
                "• ${r.label}: $failed"
            } else if (r.inside == 0 && r.approaching == 0) {
                "• ${r.label}: $clear"
            } else {
                "• ${r.label}: ${r.inside} $inside, ${r.approaching} $approaching"
            }
        }.ifEmpty { failed }
}
