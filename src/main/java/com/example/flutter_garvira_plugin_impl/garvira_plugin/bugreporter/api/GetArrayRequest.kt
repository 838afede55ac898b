/*
 * Issues an authenticated GET and delivers the response body parsed as a JSON array to the
 * listener, or the failure to the error listener.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import jira2.JiraConfig as JIRAConfig

class GetArrayRequest(
    url: String,
    private val config: JIRAConfig,
    listener: Response.Listener<org.json.JSONArray>,
    errorListener: Response.ErrorListener
) : JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {
    /**
     * Replaces Volley's default headers, reading the Basic credential from config on each call.
     */
    override fun getHeaders(): Map<String, String> = mapOf(
        "Authorization" to config.basicAuthHeader,
        "Accept" to "application/json"
    )
}
