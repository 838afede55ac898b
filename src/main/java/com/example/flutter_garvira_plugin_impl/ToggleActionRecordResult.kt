/*
 * Normalizes a MethodChannel reply into a map for the callback, and turns failures into a map
 * whose "enabled" is false and whose "message" explains the failure.
 */
package com.example.flutter_garvira_plugin_impl

import io.flutter.plugin.common.MethodChannel

/**
 * 操作录制结果回调
 */
class ToggleActionRecordResult(
    private val callback: (Map<String, Any?>) -> Unit
) : MethodChannel.Result {
    override fun success(result: Any?) {
        // The cast checks only that the result is a Map, not its key or value types, and any
        // non-Map result becomes an empty map.
        @Suppress("UNCHECKED_CAST")
        val payload = result as? Map<String, Any?> ?: emptyMap()
        callback(payload)
    }
    
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback(
            mapOf(
                "enabled" to false,
                "message" to (errorMessage ?: "操作录制处理失败")
            )
        )
    }
    
    override fun notImplemented() {
        callback(
            mapOf(
                "enabled" to false,
                "message" to "宿主未接入操作录制"
            )
        )
    }
}
