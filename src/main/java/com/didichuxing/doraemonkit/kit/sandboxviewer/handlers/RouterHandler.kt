/*
 * Exposes the Flutter route registry over HTTP. Both public handlers post the plugin call to the
 * main looper and then block the server thread on a CountDownLatch for up to five seconds while
 * the callback stores the reply string. handleInvokeRouter first turns the request's "params"
 * object into nested Maps, Lists and plain values through three private converters that recurse
 * into each other. All replies go out with status 200 through newJsonResponse.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import android.os.Handler
import android.os.Looper
import com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 路由相关接口处理器
 * 处理路由列表获取和路由跳转请求
 */
class RouterHandler {
    
    /**
     * Bound to the main looper, so every plugin call runs on the main thread instead of the HTTP
     * worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * 获取所有注册的路由
     */
    fun handleGetAllRouters(body: String): NanoHTTPD.Response {
        val latch = CountDownLatch(1)
        // Stays "[]" if no callback arrives in time, so the reply then lists no routes.
        var json = "[]"
        
        mainHandler.post {
            FlutterGarviraPluginImpl.getAllRouters { result ->
                json = result
                latch.countDown()
            }
        }
        
        try {
            // A timeout is not checked. An interrupt is only logged, and the method carries on
            // with whatever json holds.
            latch.await(5, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        
        // A reply that is not a JSON array, such as an object or malformed text, becomes an empty
        // array instead of an error.
        val list = try {
            JSONArray(json)
        } catch (e: Exception) {
            JSONArray()
        }
        
        val responseObj = JSONObject().apply {
            // The reply shape is {"datas":[...]} with no code field, unlike handleInvokeRouter.
            put("datas", list)
        }
        
        return newJsonResponse(responseObj.toString())
    }
    
    /**
     * 执行路由跳转
     */
    fun handleInvokeRouter(body: String): NanoHTTPD.Response {
        val latch = CountDownLatch(1)
        var json = ""
        
        // A malformed body becomes an empty object, so name and cate default to "" and the map is
        // empty. The navigation is still posted.
        val jsonRoot = try {
            JSONObject(body)
        } catch (e: Exception) {
            JSONObject()
        }
        
        val routerObject = jsonRoot.optJSONObject("router") ?: JSONObject()
        val paramObject = jsonRoot.optJSONObject("params") ?: JSONObject()
        
        val name = routerObject.optString("name", "")
        val cate = routerObject.optString("cate", "")
        
        val map = mutableMapOf<String, Any>()
        val keys = paramObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values are converted recursively. For example, {"id":5,"tags":["a",null]} becomes
            // {id=5, tags=[a, ""]}.
            val value = jsonValueToMethodChannelValue(paramObject.opt(key))
            map[key] = value
        }
        
        mainHandler.post {
            FlutterGarviraPluginImpl.navigateToRoute(name, cate, map) { result ->
                json = result
                latch.countDown()
            }
        }
        
        var answered = false
        try {
            answered = latch.await(5, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        
        // code is "error" after a timeout or an interrupt, with data the empty string.
        val finalJson = JSONObject().apply {
            put("code", if (answered) "success" else "error")
            // The plugin reply is stored as a string, not parsed, so it appears escaped inside the
            // outer JSON.
            put("data", json)
        }.toString()
        
        return newJsonResponse(finalJson)
    }
    
    /**
     * 构建 JSON 响应
     */
    private fun newJsonResponse(json: String): NanoHTTPD.Response {
        return newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/json",
            json
        )
    }
    
    /**
     * 将 JSONArray 转换为 List
     */
    private fun jsonArrayToList(jsonArray: JSONArray): List<Any?> {
        val list = mutableListOf<Any?>()
        val length = jsonArray.length()
        for (i in 0 until length) {
            // opt(i) returns JSONObject.NULL for a JSON null element, which the converter turns
            // into "".
            list.add(jsonValueToMethodChannelValue(jsonArray.opt(i)))
        }
        return list
    }
    
    /**
     * 将 JSONObject 转换为 Map
     */
    private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = jsonValueToMethodChannelValue(jsonObject.opt(key))
        }
        return map
    }
    
    /**
     * 将 JSON 值转换为 MethodChannel 兼容的值
     */
    private fun jsonValueToMethodChannelValue(value: Any?): Any {
        return when (value) {
            // No null reaches the MethodChannel map, because nulls become empty strings. Strings,
            // numbers and booleans pass through unchanged.
            null, JSONObject.NULL -> ""
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> jsonArrayToList(value)
            else -> value
        }
    }
}
