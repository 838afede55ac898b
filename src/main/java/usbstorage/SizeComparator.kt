package usbstorage

/**
 * Orders entry maps by their "size" value, ascending; a missing size, or one stored as anything
 * but Long, counts as 0.
 */
class SizeComparator : Comparator<Map<String, Any?>> {
    override fun compare(o1: Map<String, Any?>, o2: Map<String, Any?>): Int {
        val a = o1["size"] as? Long ?: 0L
        val b = o2["size"] as? Long ?: 0L
        return compareValues(a, b)
    }
}
