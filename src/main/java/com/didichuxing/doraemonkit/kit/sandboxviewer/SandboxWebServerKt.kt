/*
 * Builds fixed-length JSON responses for the sandbox server, 200 for success and 500 for errors,
 * and tests whether a Content-Type header names a multipart form upload. JvmName keeps the
 * generated class name SandboxWebServerKt for Java callers.
 */
@file:JvmName("SandboxWebServerKt")

package com.didichuxing.doraemonkit.kit.sandboxviewer

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

/**
 * 扩展函数：创建JSON成功响应
 */
fun NanoHTTPD.newJsonResponse(data: Any): NanoHTTPD.Response {
    // A JSONObject is serialised and a String is sent as-is, assumed to be JSON already. Anything
    // else is wrapped, so 5 becomes {"data":5}.
    val json = when (data) {
        is JSONObject -> data.toString()
        is String -> data
        else -> JSONObject(mapOf("data" to data)).toString()
    }
    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", json)
}

/**
 * 扩展函数：创建JSON错误响应
 */
fun NanoHTTPD.newErrorResponse(message: String): NanoHTTPD.Response {
    // The status is always 500, and JSONObject escapes quotes in the message.
    val json = JSONObject(mapOf("error" to message)).toString()
    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", json)
}

/**
 * 检查请求是否是文件上传请求
 * @param contentType 请求的Content-Type头
 * @return 如果是multipart/form-data格式，返回true
 */
fun isMultipartFormDataContentType(contentType: String?): Boolean {
    // "multipart/form-data; boundary=x" is cut at ';' and matches case-insensitively. A null
    // header yields false.
    return contentType?.substringBefore(';')?.trim()?.startsWith("multipart/form-data", ignoreCase = true) == true
}
