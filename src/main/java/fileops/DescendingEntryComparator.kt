/*
 * Orders string-to-int map entries by value, largest first; equal values compare as zero.
 */
package fileops

import java.util.Comparator

internal class DescendingEntryComparator<T> : Comparator<Map.Entry<String, Int>> {
    override fun compare(o1: Map.Entry<String, Int>, o2: Map.Entry<String, Int>): Int {
        return compareValues(o2.value, o1.value) // Descending Order
    }
}
