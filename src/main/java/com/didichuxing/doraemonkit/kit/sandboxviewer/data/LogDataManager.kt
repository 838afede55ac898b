/*
 * Keeps an in-memory, newest-first list of DebugLogModel entries in a lazily created singleton,
 * capped at 10000 items. All list access goes through one private lock, so writers calling addLog
 * or addLogFromMap can run beside getLogs, which turns entries into a JSONArray, optionally
 * stopping at a timestamp cutoff.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.data

import app.logdata.DebugLogModel
import org.json.JSONArray

class LogDataManager private constructor() {

    companion object {
        private const val MAX_LOG_COUNT = 10000
        val instance: LogDataManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LogDataManager() }
    }

    private val logList = mutableListOf<DebugLogModel>()
    private val lock = Any()

    val logCount: Int get() = synchronized(lock) { logList.size }

    fun addLog(log: DebugLogModel) {
        synchronized(lock) {
            // Inserting at index 0 keeps the newest entry first, which the early break in getLogs
            // relies on; the 10001st insert evicts the last, oldest entry.
            logList.add(0, log)
            if (logList.size > MAX_LOG_COUNT) {
                logList.removeAt(logList.size - 1)
            }
        }
    }

    fun addLogFromMap(map: Map<String, Any>) {
        addLog(DebugLogModel.companion.fromMap(map))
    }

    fun getLogs(beforeTimestamp: Long? = null): JSONArray {
        val array = JSONArray()
        synchronized(lock) {
            for (log in logList.toList()) {
                // The walk ends at the first entry with timeStamp at or below the cutoff, so only
                // entries ahead of it are returned; a null or 0 cutoff returns the whole list.
                if (beforeTimestamp != null && beforeTimestamp != 0L && log.timeStamp <= beforeTimestamp) break
                array.put(log.toJson())
            }
        }
        return array
    }

    fun cleanLogs() {
        synchronized(lock) {
            logList.clear()
        }
    }
}
