/*
 * Turns a loosely typed map of captured HTTP request data into an immutable record, and turns that
 * record into a JSONObject. fromMap checks the type of each entry, fills in defaults and works out
 * the duration. toJson writes every field out under fixed keys.
 */
package app.logdata

import org.json.JSONObject

/**
 * HTTP请求数据模型
 */
data class NetFlowHttpModel(
    val requestId: String,
    val url: String,
    val method: String,
    val statusCode: String,
    val requestHeaders: String,
    val requestBody: String,
    val responseHeaders: String,
    val responseBody: String,
    val mimeType: String,
    val startTime: Long,
    val endTime: Long,
    val totalDuration: String,    // "123ms"
    val uploadFlow: String,
    val downFlow: String,
    val timeStamp: Long
) {
    /**
     * Builds a new JSONObject on each call and writes all fifteen properties. The three Long times
     * stay numeric, and every other value is written as a string.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("requestId", requestId)
            put("url", url)
            put("method", method)
            put("statusCode", statusCode)
            put("requsetHeader", requestHeaders)
            put("requestBody", requestBody)
            put("responseHeaders", responseHeaders)
            put("responseBody", responseBody)
            put("mineType", mimeType)
            put("startTime", startTime)
            put("endTime", endTime)
            put("totalDuration", totalDuration)
            put("uploadFlow", uploadFlow)
            put("downFlow", downFlow)
            put("timeStamp", timeStamp)
        }
    }

    companion object {
        /**
         * Shared by every fromMap call. It advances only when a map has no String requestId, so
         * generated ids run "1", "2" and so on for the life of the process.
         */
        private var requestIdCounter: Long = 0

        /**
         * A Map becomes one "key: value" line per entry and a String passes through unchanged.
         * Null or any other type gives an empty string.
         */
        private fun formatValue(value: Any?): String = when (value) {
            is Map<*, *> -> value.entries.joinToString("\n") { "${it.key}: ${it.value}" }
            is String -> value
            else -> ""
        }

        fun fromMap(map: Map<String, Any?>): NetFlowHttpModel {
            // A missing or non-numeric time becomes 0.
            val startTime = (map["startTime"] as? Number)?.toLong() ?: 0L
            val endTime = (map["endTime"] as? Number)?.toLong() ?: 0L
            // A negative or zero span becomes 0. For example, startTime 1000 and endTime 1123 give
            // "123ms".
            val duration = if (endTime > startTime) endTime - startTime else 0L

            // Status and flow fields accept either a String or a Number, so 200 becomes "200". A
            // missing timeStamp takes the current wall-clock time.
            return NetFlowHttpModel(
                requestId = map["requestId"] as? String ?: (++requestIdCounter).toString(),
                url = map["url"] as? String ?: "",
                method = map["method"] as? String ?: "GET",
                statusCode = map["statusCode"] as? String ?: (map["statusCode"] as? Number)?.toString() ?: "",
                requestHeaders = formatValue(map["requestHeaders"]),
                requestBody = map["requestBody"] as? String ?: "",
                responseHeaders = formatValue(map["responseHeaders"]),
                responseBody = map["responseBody"] as? String ?: "",
                mimeType = map["mimeType"] as? String ?: "",
                startTime = startTime,
                endTime = endTime,
                totalDuration = "${duration}ms",
                uploadFlow = map["uploadFlow"] as? String ?: (map["uploadFlow"] as? Number)?.toString() ?: "0",
                downFlow = map["downFlow"] as? String ?: (map["downFlow"] as? Number)?.toString() ?: "0",
                timeStamp = (map["timeStamp"] as? Number)?.toLong() ?: System.currentTimeMillis()
            )
        }
    }
}
