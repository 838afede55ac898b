/*
 * Adapts a Flutter MethodChannel.Result to a Boolean callback: only a Boolean success value passes
 * through, while errors, missing handlers and non-Boolean results report false.
 */
package com.example.flutter_garvira_plugin_impl

import io.flutter.plugin.common.MethodChannel

/**
 * 应用预设结果回调
 */
class ApplyPresetResult(
    private val callback: (Boolean) -> Unit
) : MethodChannel.Result {
    override fun success(result: Any?) {
        callback((result as? Boolean) ?: false)
    }
    
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback(false)
    }
    
    override fun notImplemented() {
        callback(false)
    }
}
