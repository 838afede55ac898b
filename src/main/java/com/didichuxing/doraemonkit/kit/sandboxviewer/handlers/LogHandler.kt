/*
 * Returns the collected log entries as JSON, optionally only those after a time the client gives,
 * and clears them on request; LogDataManager holds the logs between calls.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import com.didichuxing.doraemonkit.kit.sandboxviewer.data.LogDataManager
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status.OK
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import org.json.JSONObject

/*
 * 日志数据处理器
 */
class LogHandler {

    /**
     * An empty body, invalid JSON or a missing timeStamp each leave afterTime null. Example:
     * {"timeStamp":"1700"} passes 1700, while "abc" fails toLongOrNull and passes null.
     */
    fun handleLogs(body: String): Response {
        var afterTime: Long? = null
        
        if (body.isNotEmpty()) {
            try {
                val json = JSONObject(body)
                val timeStampStr = json.optString("timeStamp", "")
                if (timeStampStr.isNotEmpty()) {
                    afterTime = timeStampStr.toLongOrNull()
                }
            } catch (e: Exception) {
                // Invalid JSON, use null as default
            }
        }

        val logs = LogDataManager.instance.getLogs(afterTime)
        val result = JSONObject().apply {
            put("logs", logs)
        }
        
        return jsonResponse(result.toString())
    }

    fun handleCleanLogs(): Response {
        LogDataManager.instance.cleanLogs()
        // Replies with plain "success" as text/html rather than JSON.
        return newFixedLengthResponse(OK, "text/html", "success")
    }

    private fun jsonResponse(json: String): Response {
        return newFixedLengthResponse(OK, "application/json", json)
    }
}
