/*
 * Turns preset requests into NanoHTTPD JSON responses. handleApplyPreset parses the body, passes
 * its three fields to FlutterGarviraPluginImpl.applyPreset and blocks the calling thread on a
 * latch until the callback reports a result or ten seconds pass. The two getters read
 * PresetDataManager.instance and wrap the value under "data" with code 200. Each apply call
 * creates its own latch and result, so requests share no state here.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import com.didichuxing.doraemonkit.kit.sandboxviewer.data.PresetDataManager
import com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 预设相关接口处理器
 * 处理预设定义获取、版本信息获取和预设应用
 */
class PresetHandler {
    
    /**
     * 应用预设
     */
    fun handleApplyPreset(body: String): NanoHTTPD.Response {
        return try {
            // 解析请求参数
            val params = if (body.isNotEmpty()) JSONObject(body) else JSONObject()
            // With a null fallback, a missing key reaches the plugin as null rather than an empty
            // string.
            val cakePresetId = params.optString("cakePresetId", null)
            val isLite = params.optBoolean("isLite", false)
            val presetJson = params.optString("presetJson", "")
            
            val latch = CountDownLatch(1)
            var result = false
            
            FlutterGarviraPluginImpl.applyPreset(cakePresetId, isLite, presetJson) { success ->
                result = success
                latch.countDown()
            }
            
            // The boolean from await is ignored. On timeout, result stays false and the reply is
            // still code 200, with success false and the failure message.
            latch.await(10, TimeUnit.SECONDS)
            
            // For example, a callback of true gives
            // {"code":200,"data":{"success":true,"message":"预设应用成功"}}.
            val responseObj = JSONObject().apply {
                put("code", 200)
                put("data", JSONObject().apply {
                    put("success", result)
                    put("message", if (result) "预设应用成功" else "预设应用失败")
                })
            }
            newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "application/json",
                responseObj.toString()
            )
        } catch (e: Exception) {
            // Parse errors and exceptions thrown by the plugin call or by await land here. A null
            // e.message is printed as "null" in the message.
            JSONObject().apply {
                put("code", 500)
                put("data", JSONObject().apply {
                    put("success", false)
                    put("message", "预设应用失败: ${e.message}")
                })
            }.let {
                newFixedLengthResponse(
                    NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "application/json",
                    it.toString()
                )
            }
        }
    }
    
    /**
     * 获取预设定义
     */
    fun handleGetPresetDefinitions(): NanoHTTPD.Response {
        val presetDefinitions = PresetDataManager.instance.getPresetDefinitions()
        
        val responseObj = JSONObject().apply {
            put("code", 200)
            // The manager's value is placed under "data" as it is, with no conversion.
            put("data", presetDefinitions)
        }
        
        return newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/json",
            responseObj.toString()
        )
    }
    
    /**
     * 获取版本信息
     */
    fun handleGetVersionInfo(): NanoHTTPD.Response {
        val versionInfo = PresetDataManager.instance.versionInfo
        
        val responseObj = JSONObject().apply {
            put("code", 200)
            put("data", versionInfo)
        }
        
        return newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/json",
            responseObj.toString()
        )
    }
}
