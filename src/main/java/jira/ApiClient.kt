package jira

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import jira2.JiraConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Volley client behind [JiraApiService]. Each request takes its Basic auth header from the
 * [JiraConfig] passed with that call. Endpoints are appended to the config's REST base
 * ([JiraConfig.getApiUrl]) or, for [getAgileObject], to its agile base, without a leading "/".
 * Callbacks arrive on the main thread, as Volley delivers them.
 */
class ApiClient(context: Context) {

    /** The application context keeps the queue from holding on to an Activity. */
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    /** Cancels every pending request; Volley then delivers neither callback for them. */
    fun cancelAll() {
        requestQueue.cancelAll(RequestQueue.RequestFilter { true })
    }

    fun getObject(
        config: JiraConfig,
        endpoint: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        requestQueue.add(objectRequest(Request.Method.GET, config.apiUrl + endpoint, null, config, onSuccess, onError))
    }

    fun getAgileObject(
        config: JiraConfig,
        endpoint: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        requestQueue.add(objectRequest(Request.Method.GET, config.agileApiUrl + endpoint, null, config, onSuccess, onError))
    }

    fun postObject(
        config: JiraConfig,
        endpoint: String,
        body: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        requestQueue.add(objectRequest(Request.Method.POST, config.apiUrl + endpoint, body, config, onSuccess, onError))
    }

    /** A GET whose answer is a JSON array at the top level (priorities, assignable users). */
    fun getArray(
        config: JiraConfig,
        endpoint: String,
        onSuccess: (JSONArray) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        val request = object : JsonArrayRequest(
            Request.Method.GET, config.apiUrl + endpoint, null,
            Response.Listener { onSuccess(it) }, Response.ErrorListener { onError(it) }
        ) {
            override fun getHeaders(): Map<String, String> = mapOf(
                "Authorization" to config.basicAuthHeader,
                "Accept" to "application/json"
            )
        }
        requestQueue.add(request)
    }

    /** A GET that hands back the body text unparsed. */
    fun getString(
        config: JiraConfig,
        endpoint: String,
        onSuccess: (String) -> Unit,
        onError: (VolleyError) -> Unit
    ) {
        val request = object : StringRequest(
            Request.Method.GET, config.apiUrl + endpoint,
            Response.Listener { onSuccess(it) }, Response.ErrorListener { onError(it) }
        ) {
            override fun getHeaders(): Map<String, String> = mapOf(
                "Authorization" to config.basicAuthHeader,
                "Accept" to "application/json"
            )
        }
        requestQueue.add(request)
    }

    /** Object GETs and POSTs send Content-Type too, even a GET with no body. */
    private fun objectRequest(
        method: Int,
        url: String,
        body: JSONObject?,
        config: JiraConfig,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit
    ): JsonObjectRequest = object : JsonObjectRequest(
        method, url, body,
        Response.Listener { onSuccess(it) }, Response.ErrorListener { onError(it) }
    ) {
        override fun getHeaders(): Map<String, String> = mapOf(
            "Authorization" to config.basicAuthHeader,
            "Content-Type" to "application/json",
            "Accept" to "application/json"
        )
    }
}
