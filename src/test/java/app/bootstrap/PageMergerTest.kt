/*
 * Checks PageMerger.mergeById. Rows of the next page whose id is new are appended, and a row
 * already shown is replaced in place by the newer copy: [a1, b1] merged with [b2, c2] gives [a1,
 * b2, c2].
 */
package app.bootstrap

import org.junit.Assert.assertEquals
import org.junit.Test

class PageMergerTest {
    private data class Row(val id: String, val v: Int)

    @Test
    fun nextPageAppendsNewRowsAndARepeatedRowKeepsItsPlaceWithTheNewerValue() {
        val shown = listOf(Row("a", 1), Row("b", 1))
        val next = listOf(Row("b", 2), Row("c", 2))

        assertEquals(listOf(Row("a", 1), Row("b", 2), Row("c", 2)), PageMerger.mergeById(shown, next) { it.id })
    }
}
