/*
 * Issues an authenticated GET and passes the raw response body on as a string, leaving any parsing
 * to the caller's listener.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import jira2.JiraConfig as JIRAConfig

class GetStringRequest(
    url: String,
    private val config: JIRAConfig,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.GET, url, listener, errorListener) {
    /**
     * Same header pair as the JSON-array request, read from config on each call.
     */
    override fun getHeaders(): Map<String, String> = mapOf(
        "Authorization" to config.basicAuthHeader,
        "Accept" to "application/json"
    )
}
