/*
 * Answers contains and indexOf in constant time by checking that the entry stored at the element's
 * ordinal is that same instance, while get validates the index through ListBase first. lastIndexOf
 * gives the same answer as indexOf.
 */
package app.enums

import collections.ListBase
import java.io.Serializable

/** Read-only list over an enum's entries, looked up by ordinal. */
internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) :
    ListBase<T>(), EnumList<T>, Serializable {
    override val size: Int get() = entries.size

    override operator fun contains(element: T): Boolean = entries.getOrNull(element.ordinal) === element

    override operator fun get(index: Int): T {
        ListBase.checkElementIndex(index, entries.size)
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal
    }

    override fun lastIndexOf(element: T): Int = indexOf(element)
}
