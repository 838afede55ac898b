/*
 * Orders map entries by ascending "modifiedDate"; a missing or non-Long value counts as 0 and
 * sorts first.
 */
package usbstorage

import kotlin.comparisons.compareValues

class ModifiedDateComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val dateA = (a as Map<*, *>)["modifiedDate"] as? Long ?: 0L
        val dateB = (b as Map<*, *>)["modifiedDate"] as? Long ?: 0L
        return compareValues(dateA, dateB)
    }
}
