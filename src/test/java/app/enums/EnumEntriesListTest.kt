/*
 * Tests EnumEntriesList over an array of enum entries: size and get, membership and index lookups,
 * and the bounds on get.
 */
package app.enums

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EnumEntriesListTest {
    private enum class Phase { IDLE, SCANNING, CONNECTED }

    @Test
    fun looksUpEntriesByOrdinal() {
        val list = EnumEntriesList(Phase.values())
        assertEquals(3, list.size)
        assertEquals(Phase.SCANNING, list[1])
        assertTrue(Phase.CONNECTED in list)
        assertEquals(2, list.indexOf(Phase.CONNECTED))
        assertEquals(2, list.lastIndexOf(Phase.CONNECTED))
        assertEquals(Phase.values().toList(), list.toList())
    }

    @Test
    fun anOrdinalOutsideTheEntriesIsNotFound() {
        // The list holds only IDLE and SCANNING; CONNECTED, ordinal 2, is past its size of 2, so
        // it is absent and indexOf gives -1.
        val list = EnumEntriesList(arrayOf(Phase.IDLE, Phase.SCANNING))
        assertFalse(Phase.CONNECTED in list)
        assertEquals(-1, list.indexOf(Phase.CONNECTED))
    }

    @Test
    fun getOutsideTheRangeThrows() {
        val list = EnumEntriesList(Phase.values())
        // Indexes 3 and -1 both lie outside 0 to 2 for the three entries.
        assertThrows(IndexOutOfBoundsException::class.java) { list[3] }
        assertThrows(IndexOutOfBoundsException::class.java) { list[-1] }
    }
}
