/*
 * Pins down AreaCheckSummaryText.render's outcomes, using placeholder words for each string.
 */
package com.miterix.citizen

import com.miterix.citizen.alerts.AreaAlertChecker.AreaResult
import com.miterix.citizen.alerts.AreaAlertChecker.CheckSummary
import com.miterix.citizen.alerts.AreaCheckSummaryText
import org.junit.Assert.assertEquals
import org.junit.Test

class AreaCheckSummaryTextTest {
    private fun render(summary: CheckSummary) =
        AreaCheckSummaryText.render(summary, "none", "clear", "in", "near", "failed")

    @Test fun rendersEachState() {
        // When ranAreas is 0 the result is "none" even though results exist; when ranAreas > 0 but
        // results is empty it is "failed".
        assertEquals("none", render(CheckSummary(0, listOf(AreaResult("A", true, 1, 0)))))
        assertEquals("failed", render(CheckSummary(2, emptyList())))
        // An unchecked area shows failed whatever its counts, 0/0 shows clear, and otherwise both
        // counts appear, one bullet per area in order.
        assertEquals(
            "• A: failed\n• B: clear\n• C: 0 in, 2 near",
            render(CheckSummary(3, listOf(AreaResult("A", false, 4, 0), AreaResult("B", true, 0, 0), AreaResult("C", true, 0, 2)))),
        )
    }
}
