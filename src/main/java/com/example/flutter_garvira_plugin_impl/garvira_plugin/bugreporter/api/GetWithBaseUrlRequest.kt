/*
 * Issues an authenticated GET with no body and delivers the response parsed as a single JSON
 * object; the URL arrives already joined from a base and an endpoint.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import jira2.JiraConfig as JIRAConfig
import org.json.JSONObject

class GetWithBaseUrlRequest(
    url: String,
    private val config: JIRAConfig,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
    /**
     * Unlike the other GET requests, this one also declares a JSON content type.
     */
    override fun getHeaders(): Map<String, String> = mapOf(
        "Authorization" to config.basicAuthHeader,
        "Content-Type" to "application/json",
        "Accept" to "application/json"
    )
}
