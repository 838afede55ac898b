/*
 * Exposes AI-flow debug snapshots over the embedded HTTP server and lets a client ask the app to
 * rebuild one. The snapshots live in one process-wide map in the companion, which the static
 * setters and successful refreshes write and handleGet reads. handlePost hands the flow name to
 * the plugin and blocks the request thread until the plugin's callback answers or ten seconds
 * pass. It then stores and returns the result.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import android.content.Context
import com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Serves the AI-flow debug snapshots that Dart pushes through the plugin
 * (setAiFlowDebugSnapshot / clearAiFlowDebugSnapshot) under /ai/v1/:
 * - GET  /ai/v1/flows                  -> {environment, flows:[names]}
 * - GET  /ai/v1/flows/{flow}           -> {flow, snapshot} (404 when none is stored)
 * - POST /ai/v1/flows/{flow}/refresh   -> asks Dart for a fresh snapshot (waits up to 10 s)
 * Any other path answers null, which the server turns into 404.
 */
class AiBridgeHandler(
    private val context: Context,
    private val environmentProvider: () -> String
) {

    companion object {
        private const val PREFIX = "/ai/v1/flows"
        private const val REFRESH_SUFFIX = "/refresh"
        /**
         * Static, so every handler instance sees the same snapshots; the concurrent map lets
         * plugin calls and request threads use it without locking.
         */
        private val snapshots = ConcurrentHashMap<String, String>()

        @JvmStatic
        fun setAiFlowDebugSnapshot(flow: String, snapshotJson: String) {
            snapshots[flow] = snapshotJson
        }

        @JvmStatic
        fun clearAiFlowDebugSnapshot(flow: String) {
            snapshots.remove(flow)
        }
    }

    fun handleGet(uri: String, params: Map<String, String>): NanoHTTPD.Response? {
        if (uri == PREFIX || uri == "$PREFIX/") {
            return json(JSONObject().apply {
                put("environment", environmentProvider())
                // Sorted keys keep the listing stable: stored flows b and a are listed as [a, b].
                put("flows", JSONArray(snapshots.keys.sorted()))
            })
        }
        val flow = flowOf(uri) ?: return null
        val snapshot = snapshots[flow] ?: return null
        return json(snapshotJson(flow, snapshot))
    }

    fun handlePost(uri: String, body: String): NanoHTTPD.Response? {
        if (!uri.endsWith(REFRESH_SUFFIX)) return null
        // Stripping the suffix first lets flowOf do the checking: /ai/v1/flows/login/refresh gives
        // login, while /ai/v1/flows/refresh leaves /ai/v1/flows and is refused.
        val flow = flowOf(uri.removeSuffix(REFRESH_SUFFIX)) ?: return null
        val latch = CountDownLatch(1)
        var refreshed: String? = null
        FlutterGarviraPluginImpl.refreshAiFlowDebug(flow) { result ->
            refreshed = result
            latch.countDown()
        }
        // A timeout leaves refreshed null, which the blank check below reports as a failure
        // without touching the stored snapshot.
        latch.await(10, TimeUnit.SECONDS)
        val snapshot = refreshed
        if (snapshot.isNullOrBlank()) {
            return json(JSONObject().apply {
                put("flow", flow)
                put("success", false)
            })
        }
        // Stored so that later GETs return the refreshed snapshot.
        snapshots[flow] = snapshot
        return json(snapshotJson(flow, snapshot).put("success", true))
    }

    private fun flowOf(uri: String): String? {
        if (!uri.startsWith("$PREFIX/")) return null
        val flow = uri.removePrefix("$PREFIX/")
        // Only a single non-empty path segment names a flow: /ai/v1/flows/a/b and /ai/v1/flows/
        // both give null.
        return if (flow.isEmpty() || flow.contains('/')) null else flow
    }

    private fun snapshotJson(flow: String, snapshot: String): JSONObject {
        return JSONObject().apply {
            put("flow", flow)
            put("environment", environmentProvider())
            // A snapshot that is not a JSON object is passed on as text.
            put("snapshot", runCatching { JSONObject(snapshot) }.getOrElse { snapshot })
        }
    }

    /**
     * The status is always 200; a missing flow is signalled by the handlers returning null
     * instead.
     */
    private fun json(body: JSONObject): NanoHTTPD.Response =
        newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", body.toString())
}
