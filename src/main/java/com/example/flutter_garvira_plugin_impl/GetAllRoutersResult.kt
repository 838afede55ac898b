/*
 * Turns a MethodChannel reply into a String callback, where a non-String success value, an error
 * and a missing handler all yield the text "[]".
 */
package com.example.flutter_garvira_plugin_impl

import io.flutter.plugin.common.MethodChannel

/**
 * 获取所有路由结果回调
 */
class GetAllRoutersResult(
    private val callback: (String) -> Unit
) : MethodChannel.Result {
    override fun success(result: Any?) {
        callback((result as? String) ?: "[]")
    }
    
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback("[]")
    }
    
    override fun notImplemented() {
        callback("[]")
    }
}
