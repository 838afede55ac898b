/*
 * Buffers up to 500 NetFlowHttpModel records newest first in a lazily created singleton guarded by
 * one private lock. Records enter through addNetFlowData or its map-converting variant, and
 * getDatas turns them into a JSONArray, optionally only those ahead of a timestamp cutoff.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.data

import app.logdata.NetFlowHttpModel
import org.json.JSONArray

class NetFlowDataManager private constructor() {

    companion object {
        private const val MAX_DATA_COUNT = 500
        val instance: NetFlowDataManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetFlowDataManager() }
    }

    private val dataList = mutableListOf<NetFlowHttpModel>()
    private val lock = Any()
    /**
     * Read and written outside the lock; while false, new records are dropped without notice, but
     * stored ones stay readable and clearable.
     */
    var isEnable: Boolean = true

    val dataCount: Int get() = synchronized(lock) { dataList.size }

    fun addNetFlowData(data: NetFlowHttpModel) {
        if (!isEnable) return
        synchronized(lock) {
            // Newest first at index 0; once the list holds 501 records, the last, oldest one is
            // removed.
            dataList.add(0, data)
            if (dataList.size > MAX_DATA_COUNT) {
                dataList.removeAt(dataList.size - 1)
            }
        }
    }

    fun addNetFlowDataFromMap(map: Map<String, Any>) {
        addNetFlowData(NetFlowHttpModel.fromMap(map))
    }

    fun getDatas(beforeTimestamp: Long? = null): JSONArray {
        val array = JSONArray()
        synchronized(lock) {
            for (data in dataList.toList()) {
                // A null or 0 cutoff returns every record; otherwise the walk ends at the first
                // record whose timeStamp is at or below it.
                if (beforeTimestamp != null && beforeTimestamp != 0L && data.timeStamp <= beforeTimestamp) break
                array.put(data.toJson())
            }
        }
        return array
    }

    fun clearDatas() {
        synchronized(lock) {
            dataList.clear()
        }
    }
}
