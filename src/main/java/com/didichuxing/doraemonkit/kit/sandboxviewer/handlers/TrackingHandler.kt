/*
 * Serves tracked events held by TrackingDataManager.instance. handleClear empties the store.
 * handleEvents returns the events under "logs", passing along a timestamp read from the request
 * body's "timeStamp" field, or null.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import com.didichuxing.doraemonkit.kit.sandboxviewer.data.TrackingDataManager
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import org.json.JSONObject

/**
 * 埋点相关接口处理器
 * 处理埋点事件获取和清除请求
 */
class TrackingHandler {
    
    /**
     * 清除所有埋点事件
     */
    fun handleClear(): NanoHTTPD.Response {
        // The store is cleared before the reply is built, and the reply is the plain text
        // "success".
        TrackingDataManager.instance.clearEvents()
        return newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "text/plain",
            "success"
        )
    }
    
    /**
     * 获取埋点事件列表
     */
    fun handleEvents(body: String): NanoHTTPD.Response {
        // Stays null for an empty body, malformed JSON, a missing or empty timeStamp, or a
        // non-numeric value (for example, "abc".toLongOrNull() gives null).
        var lastTimeStamp: Long? = null
        
        if (body.isNotEmpty()) {
            try {
                val json = JSONObject(body)
                // optString also turns numbers into text, so {"timeStamp":1700} and
                // {"timeStamp":"1700"} both give 1700L.
                val ts = json.optString("timeStamp", "")
                if (ts.isNotEmpty()) {
                    lastTimeStamp = ts.toLongOrNull()
                }
            } catch (e: Exception) {
                // 解析失败，使用 null
            }
        }
        
        // The manager receives either the parsed timestamp or null, and its result is placed under
        // "logs" as it is.
        val array = TrackingDataManager.instance.getEvents(lastTimeStamp)
        val responseObj = JSONObject().apply {
            put("logs", array)
        }
        return newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/json",
            responseObj.toString()
        )
    }
}
