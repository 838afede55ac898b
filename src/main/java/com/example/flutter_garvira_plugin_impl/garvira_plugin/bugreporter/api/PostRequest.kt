/*
 * Issues an authenticated POST that sends the given JSON object as the body and delivers the reply
 * parsed as a JSON object.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import jira2.JiraConfig as JIRAConfig
import org.json.JSONObject

class PostRequest(
    url: String,
    body: JSONObject,
    private val config: JIRAConfig,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener) {
    /**
     * The Basic credential comes from config, together with JSON content and accept types, and the
     * map is rebuilt on each call.
     */
    override fun getHeaders(): Map<String, String> = mapOf(
        "Authorization" to config.basicAuthHeader,
        "Content-Type" to "application/json",
        "Accept" to "application/json"
    )
}
