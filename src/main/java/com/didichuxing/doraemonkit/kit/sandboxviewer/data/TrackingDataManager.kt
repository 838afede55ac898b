/*
 * Retains the newest 500 TrackingEvent records in a lazily created singleton list guarded by one
 * lock. Events arrive through addEvent or addEventFromMap, and getEvents returns them as a
 * JSONArray, optionally stopping at a timestamp cutoff.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.data

import app.logdata.TrackingEvent
import org.json.JSONArray

class TrackingDataManager private constructor() {

    companion object {
        private const val MAX_EVENT_COUNT = 500
        val instance: TrackingDataManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TrackingDataManager() }
    }

    private val events = mutableListOf<TrackingEvent>()
    private val lock = Any()

    fun addEvent(event: TrackingEvent) {
        synchronized(lock) {
            // Newest-first order lets getEvents stop early; the 501st insert evicts the last,
            // oldest event.
            events.add(0, event)
            if (events.size > MAX_EVENT_COUNT) {
                events.removeAt(events.size - 1)
            }
        }
    }

    fun addEventFromMap(map: Map<String, Any>) {
        addEvent(TrackingEvent.Companion.fromMap(map))
    }

    fun getEvents(beforeTimestamp: Long? = null): JSONArray {
        val array = JSONArray()
        synchronized(lock) {
            for (event in events.toList()) {
                // Compares timestampMs against the cutoff; a null or 0 cutoff returns every event.
                if (beforeTimestamp != null && beforeTimestamp != 0L && event.timestampMs <= beforeTimestamp) break
                array.put(event.toJson())
            }
        }
        return array
    }

    fun clearEvents() {
        synchronized(lock) {
            events.clear()
        }
    }
}
