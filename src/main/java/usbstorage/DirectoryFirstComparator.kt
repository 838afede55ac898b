/*
 * Orders map entries so those whose "isDirectory" value is Boolean true come before all others,
 * which otherwise compare equal.
 */
package usbstorage

import kotlin.comparisons.compareValues

class DirectoryFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val isDirectoryA = (a as Map<*, *>)["isDirectory"] as? Boolean == true
        val isDirectoryB = (b as Map<*, *>)["isDirectory"] as? Boolean == true
        return compareValues(if (isDirectoryA) 0 else 1, if (isDirectoryB) 0 else 1)
    }
}
