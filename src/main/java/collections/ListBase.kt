/*
 * Shares one bounds check for read-only lists: an index below 0, or at or above size, throws.
 */
package collections

/** A read-only list: subclasses give size and get; the rest comes from AbstractList. */
abstract class ListBase<E> : AbstractList<E>() {
    companion object {
        fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) throw IndexOutOfBoundsException("index: $index, size: $size")
        }
    }
}
