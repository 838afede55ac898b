/*
 * Sends Jira REST calls through one Volley queue owned by the client. Each public method joins a
 * base URL from the config with the endpoint, wraps the caller's lambdas as Volley listeners,
 * builds the matching request type and enqueues it. The method returns at once, and results arrive
 * later through the callbacks. getObject and getAgileObject share getWithBaseUrl and differ only
 * in their base URL, while the other methods build their requests inline. cancelAll drops
 * everything still pending in the queue.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.api

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import jira2.JiraConfig as JIRAConfig
import org.json.JSONObject

class JIRAApiClient(context: Context) {
    /**
     * Built from the application context, so the queue keeps no reference to a shorter-lived
     * context such as an Activity.
     */
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun cancelAll() {
        // The filter accepts every request, so all queued and in-flight requests are cancelled and
        // their callbacks are not delivered.
        requestQueue.cancelAll(RequestQueue.RequestFilter { _ -> true })
    }

    fun getObject(
        config: JIRAConfig,
        endpoint: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) = getWithBaseUrl(config, config.apiUrl, endpoint, onSuccess, onError)

    fun getAgileObject(
        config: JIRAConfig,
        endpoint: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) = getWithBaseUrl(config, config.agileApiUrl, endpoint, onSuccess, onError)

    private fun getWithBaseUrl(
        config: JIRAConfig,
        baseUrl: String,
        endpoint: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        // Plain concatenation with no separator, so the endpoint must bring its own leading slash
        // and any query string.
        val url = baseUrl + endpoint
        val request = GetWithBaseUrlRequest(
            url,
            config,
            Response.Listener { response -> onSuccess(response) },
            Response.ErrorListener { error -> onError(error) }
        )
        requestQueue.add(request)
    }

    /**
     * Unlike getObject and getAgileObject, getArray, postObject and getString always use apiUrl.
     */
    fun getArray(
        config: JIRAConfig,
        endpoint: String,
        onSuccess: (org.json.JSONArray) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        val url = config.apiUrl + endpoint
        val request = GetArrayRequest(
            url,
            config,
            Response.Listener { response -> onSuccess(response) },
            Response.ErrorListener { error -> onError(error) }
        )
        requestQueue.add(request)
    }

    fun postObject(
        config: JIRAConfig,
        endpoint: String,
        body: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        val url = config.apiUrl + endpoint
        val request = PostRequest(
            url,
            body,
            config,
            Response.Listener { response -> onSuccess(response) },
            Response.ErrorListener { error -> onError(error) }
        )
        // The body is sent as JSON, and the reply must also parse as a JSON object to reach
        // onSuccess.
        requestQueue.add(request)
    }

    fun getString(
        config: JIRAConfig,
        endpoint: String,
        onSuccess: (String) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        val url = config.apiUrl + endpoint
        val request = GetStringRequest(
            url,
            config,
            Response.Listener { response -> onSuccess(response) },
            Response.ErrorListener { error -> onError(error) }
        )
        requestQueue.add(request)
    }
}
