/*
 * Exposes the network flow records kept by NetFlowDataManager over HTTP. Clients can fetch
 * records, optionally only those newer than a timestamp, clear them, and read or set the recording
 * switch. Request bodies are parsed leniently, and unusable input falls back to a default instead
 * of an error.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import com.didichuxing.doraemonkit.kit.sandboxviewer.data.NetFlowDataManager
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status.OK
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import org.json.JSONObject

/*
 * 网络流量数据处理器
 */
class NetFlowHandler {

    /**
     * Reads timeStamp the same way as the log handler: a missing, empty or non-numeric value
     * passes null to getDatas.
     */
    fun handleDatas(body: String): Response {
        var lastTimeStamp: Long? = null
        if (body.isNotEmpty()) {
            try {
                val json = JSONObject(body)
                val timeStampStr = json.optString("timeStamp", "")
                if (timeStampStr.isNotEmpty()) {
                    lastTimeStamp = timeStampStr.toLongOrNull()
                }
            } catch (e: Exception) {
                // Invalid JSON, use null as default
            }
        }
        val datas = NetFlowDataManager.instance.getDatas(lastTimeStamp)
        val result = JSONObject().apply {
            put("datas", datas)
        }
        return jsonResponse(result.toString())
    }

    /**
     * Answers {"success": true} whenever clearDatas returns, since no result of it is checked.
     */
    fun handleClearDatas(): Response {
        NetFlowDataManager.instance.clearDatas()
        val result = JSONObject().apply {
            put("success", true)
        }
        return jsonResponse(result.toString())
    }

    fun handleIsEnable(): Response {
        val isEnable = NetFlowDataManager.instance.isEnable
        val result = JSONObject().apply {
            put("isEnable", isEnable)
        }
        return jsonResponse(result.toString())
    }

    /**
     * Defaults to enabling: an empty body, invalid JSON or a body without isEnable, such as {},
     * all set the switch to true, and only a false value turns recording off. The reply echoes the
     * value that was stored.
     */
    fun handleSetEnable(body: String): Response {
        var isEnable = true
        if (body.isNotEmpty()) {
            try {
                val json = JSONObject(body)
                isEnable = json.optBoolean("isEnable", true)
            } catch (e: Exception) {
                // Invalid JSON, use default
            }
        }
        NetFlowDataManager.instance.isEnable = isEnable
        val result = JSONObject().apply {
            put("isEnable", isEnable)
        }
        return jsonResponse(result.toString())
    }

    private fun jsonResponse(json: String): Response {
        return newFixedLengthResponse(OK, "application/json", json)
    }
}
