/*
 * Converts every MethodChannel reply, whether success, error or missing handler, into one String
 * message for the callback.
 */
package com.example.flutter_garvira_plugin_impl

import io.flutter.plugin.common.MethodChannel

/**
 * 路由跳转结果回调
 */
class NavigateToRouteResult(
    private val callback: (String) -> Unit
) : MethodChannel.Result {
    override fun success(result: Any?) {
        callback((result as? String) ?: "Unknown result")
    }
    
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // A null errorMessage is placed into the template as the text "null", giving "Error:
        // null".
        callback("Error: $errorMessage")
    }
    
    override fun notImplemented() {
        callback("Not implemented")
    }
}
