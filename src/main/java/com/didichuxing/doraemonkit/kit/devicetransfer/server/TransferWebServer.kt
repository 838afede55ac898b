/*
 * Runs an HTTP server on NanoHTTPD with three jobs. It sends the /transfer API calls to the shared
 * TransferHandler held by ObveTraManager. It lists discovered devices as JSON. It serves the web
 * page bundled under the assets folder WebServer. POST and PUT bodies are parsed first, and the
 * raw body reaches handlers under the "postData" key. Every response gets CORS headers, and static
 * files also get no-cache headers.
 */
package com.didichuxing.doraemonkit.kit.devicetransfer.server

import android.content.Context
import android.util.Log
import android.webkit.MimeTypeMap
import com.didichuxing.doraemonkit.kit.obvetra.ObveTraManager
import transfer.TransferHandler
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 文件传输设备间传输功能 - Web 服务端
 * WebServer 托管
 */
class TransferWebServer(private val context: Context, port: Int) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "TransferWebServer"
    }

    /**
     * Routes are checked in order, so the API paths must stay above the general GET branch, which
     * would otherwise catch /transfer/status and /transfer/devices.
     */
    override fun serve(session: IHTTPSession): Response {
        // 处理 OPTIONS 预检请求 (CORS)
        if (session.method == Method.OPTIONS) {
            val corsResponse = newFixedLengthResponse(Response.Status.OK, "text/plain", "")
            return addCorsHeaders(corsResponse)
        }

        val uri = session.uri
        val files = mutableMapOf<String, String>()
        if (session.method == Method.POST || session.method == Method.PUT) {
            // A failed parse is only logged, so handlers then receive an empty string because
            // "postData" is missing.
            try {
                session.parseBody(files)
            } catch (e: Exception) {
                Log.e(TAG, "parseBody error: ${e.message}")
            }
        }

        val response = when {
            uri == "/transfer/request" && session.method == Method.POST -> {
                // A missing handler and a null result from it both end in the 500 JSON error.
                getOrInitTransferHandler()?.handleTransferRequest(files["postData"] ?: "")
                    ?: newErrorResponse("Transfer not available")
            }

            uri == "/transfer/response" && session.method == Method.POST -> {
                getOrInitTransferHandler()?.handleResponse(files["postData"] ?: "")
                    ?: newErrorResponse("Transfer not available")
            }

            uri == "/transfer/upload" && session.method == Method.POST -> {
                // An upload gets the request parameters and the whole files map, which holds the
                // parsed multipart parts, not a single body string.
                getOrInitTransferHandler()?.handleUpload(session.parms, files)
                    ?: newErrorResponse("Transfer not available")
            }

            uri == "/transfer/text" && session.method == Method.POST -> {
                getOrInitTransferHandler()?.handleText(files["postData"] ?: "")
                    ?: newErrorResponse("Transfer not available")
            }

            uri == "/transfer/status" && session.method == Method.GET -> {
                getOrInitTransferHandler()?.handleStatus(session.parms)
                    ?: newErrorResponse("Transfer not available")
            }

            uri == "/transfer/announce" && session.method == Method.POST -> {
                getOrInitTransferHandler()?.handleAnnounce(files["postData"] ?: "")
                    ?: newErrorResponse("Transfer not available")
            }

            // The device list is read straight from the manager and needs no TransferHandler.
            uri == "/transfer/devices" && session.method == Method.GET -> {
                handleGetDevices()
            }

            session.method == Method.GET -> {
                // Any other GET is served only if it passes the whitelist. All remaining requests
                // get a plain 404.
                if (shouldServeWebResource(uri)) {
                    serveStaticResource(uri)
                } else {
                    newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        "text/plain",
                        "Not Found"
                    )
                }
            }

            else -> {
                newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    "text/plain",
                    "Not Found"
                )
            }
        }

        return addCorsHeaders(response)
    }

    /**
     * If the manager has no handler yet, init is called with this server's context and the handler
     * is read again. The result can still be null.
     */
    private fun getOrInitTransferHandler(): TransferHandler? {
        var handler = ObveTraManager.getInstance().transferHandler
        if (handler == null) {
            ObveTraManager.getInstance().init(context)
            handler = ObveTraManager.getInstance().transferHandler
        }
        return handler
    }

    private fun shouldServeWebResource(uri: String): Boolean {
        // Only these fixed paths and the /js/ and /css/ prefixes are served as files. For example,
        // "/js/app.js" passes and "/api" does not.
        return uri == "/" ||
                uri == "/index.html" ||
                uri == "/transfer" ||
                uri.startsWith("/js/") ||
                uri.startsWith("/css/") ||
                uri == "/favicon.svg" ||
                uri == "/app_logo.svg"
    }

    /**
     * Any exception while building the list becomes a 500 carrying its message. The local device
     * is added only when the manager has one.
     */
    private fun handleGetDevices(): Response {
        return try {
            val devices = ObveTraManager.getInstance().discoveredDevices
            val localDevice = ObveTraManager.getInstance().localDevice

            val devicesArray = JSONArray()
            for (device in devices) {
                devicesArray.put(device.toJson())
            }

            val result = JSONObject()
            result.put("devices", devicesArray)
            if (localDevice != null) {
                result.put("localDevice", localDevice.toJson())
            }

            newJsonResponse(result)
        } catch (e: Exception) {
            newErrorResponse(e.message ?: "Unknown error")
        }
    }

    private fun serveStaticResource(uri: String): Response {
        // "/", "/index.html" and "/transfer" all map to index.html. Other paths lose their leading
        // slash, so "/css/main.css" opens the asset "WebServer/css/main.css".
        val fileName = when {
            uri == "/transfer" || uri == "/" || uri == "/index.html" -> "index.html"
            else -> uri.trimStart('/')
        }

        return try {
            val inputStream = context.assets.open("WebServer/$fileName")
            val mimeType = getMimeType(fileName)
            val response = newFixedLengthResponse(
                Response.Status.OK,
                mimeType,
                inputStream,
                inputStream.available().toLong()
            )
            addNoCacheHeaders(response)
        } catch (e: IOException) {
            Log.e(TAG, "Static resource not found: $fileName")
            val response = newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "Not Found: $fileName"
            )
            addNoCacheHeaders(response)
        }
    }

    private fun getMimeType(fileName: String): String {
        // Only the text after the last dot counts, so "app.min.js" gives "js". A name with no dot
        // gives "".
        val ext = fileName.substringAfterLast('.', "")
        return when (ext.lowercase()) {
            "js" -> "application/javascript"
            "css" -> "text/css"
            "html", "htm" -> "text/html"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "ico" -> "image/x-icon"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> "font/ttf"
            "eot" -> "application/vnd.ms-fontobject"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                ?: "application/octet-stream"
        }
    }

    private fun addCorsHeaders(response: Response): Response {
        // This allows any origin, the Content-Type header and GET, POST and OPTIONS. Browsers may
        // cache the preflight for 43200 seconds, which is 12 hours.
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Headers", "Content-Type")
        response.addHeader("Access-Control-Max-Age", "43200")
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        return response
    }

    private fun addNoCacheHeaders(response: Response): Response {
        // These three headers together stop browsers and proxies from keeping the page files, so
        // changed assets load fresh.
        response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0")
        response.addHeader("Pragma", "no-cache")
        response.addHeader("Expires", "0")
        return response
    }

    /**
     * Every error is a 500 with a body of the form {"success":false,"error":message}.
     */
    private fun newErrorResponse(message: String): Response {
        val result = JSONObject()
        result.put("success", false)
        result.put("error", message)
        return newFixedLengthResponse(
            Response.Status.INTERNAL_ERROR,
            "application/json",
            result.toString()
        )
    }

    /**
     * A successful JSON reply is a 200 with the object serialized as text.
     */
    private fun newJsonResponse(json: JSONObject): Response {
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json",
            json.toString()
        )
    }
}
