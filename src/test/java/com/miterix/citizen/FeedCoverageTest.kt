/*
 * Tests FeedCoverage's parsing of feed rows into positions keyed by id, its count of map fires
 * matched against verified positions within a small tolerance, and its compact age formatting.
 */
package com.miterix.citizen

import com.miterix.citizen.security.FeedCoverage
import com.miterix.citizen.security.FeedCoverage.MapFire
import com.miterix.citizen.security.FeedCoverage.Pos
import org.junit.Assert.assertEquals
import org.junit.Test

class FeedCoverageTest {
    @Test fun parseRowsSkipsIncompleteRows() {
        // Only the first row has an id plus both coordinates, so it alone survives, and its
        // numeric id becomes the string key "1".
        val rows = FeedCoverage.parseRows("""{"rows":[{"id":1,"lat":1.5,"lon":2.5},{"id":"2","lat":3},{"lat":1,"lon":1},7]}""".toByteArray())
        assertEquals(mapOf("1" to Pos(1.5, 2.5)), rows)
        assertEquals(emptyMap<String, Pos>(), FeedCoverage.parseRows("""{"other":[]}""".toByteArray()))
    }

    @Test fun compareCountsCoveredAndMismatchedWithinTolerance() {
        val verified = mapOf("a" to Pos(38.0, 13.0), "b" to Pos(38.0, 13.0))
        // With "a" off by 0.0009 and "b" off by 0.002, the tolerance lies between the two; "c" and
        // the null id only add to total.
        val map = listOf(MapFire("a", 38.0009, 12.9991), MapFire("b", 38.0, 13.002), MapFire("c", 1.0, 1.0), MapFire(null, 38.0, 13.0))
        assertEquals(FeedCoverage.Coverage(covered = 1, total = 4, positionMismatch = 1), FeedCoverage.compare(map, verified))
    }

    @Test fun formatAge() {
        // 3725 s drops its 5 s remainder, 183 600 s is 2 d 3 h, and -300 s formats like +300 s.
        assertEquals(listOf("59 s", "2 min", "1 h 2 min", "2 d 3 h", "5 min"),
            listOf(59L, 120L, 3725L, 183_600L, -300L).map(FeedCoverage::formatAge))
    }
}
