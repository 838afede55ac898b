/*
 * Passes a MethodChannel reply to a nullable String callback, where null stands for a non-String
 * result, an error or a missing handler.
 */
package com.example.flutter_garvira_plugin_impl

import io.flutter.plugin.common.MethodChannel

/**
 * 刷新后的 AI 调试内容
 */
class RefreshAiFlowDebugResult(
    private val callback: (String?) -> Unit
) : MethodChannel.Result {
    override fun success(result: Any?) {
        callback(result as? String)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback(null)
    }

    override fun notImplemented() {
        callback(null)
    }
}
