/*
 * Orders entry maps by their "name" value, ignoring case; a missing or non-string name counts as
 * empty text.
 */
package usbstorage

class NameComparator : Comparator<Map<String, Any?>> {
    override fun compare(o1: Map<String, Any?>, o2: Map<String, Any?>): Int {
        val a = (o1["name"] as? String)?.lowercase() ?: ""
        val b = (o2["name"] as? String)?.lowercase() ?: ""
        return compareValues(a, b)
    }
}
