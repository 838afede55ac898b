package common

/**
 * Told by MemoryWarningManager when the system runs low on memory.
 */
interface MemoryWarningCallback {
    fun onLowMemory()
}
