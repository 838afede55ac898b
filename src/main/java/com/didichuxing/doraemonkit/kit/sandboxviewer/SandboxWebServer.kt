/*
 * Runs an embedded NanoHTTPD server that answers a browser's requests against this app's sandbox.
 * OPTIONS preflights get an empty CORS reply straight away, while POST and PUT bodies are parsed
 * into a map before routing. serve() then matches the URI and method against a fixed route table,
 * handing work to handler objects built once per server, and serves any unmatched path from the
 * WebServer asset folder. Raw body text reaches handlers through the map's "postData" entry. Every
 * response leaves with CORS headers, and static asset responses also get no-cache headers.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.webkit.MimeTypeMap
import com.didichuxing.doraemonkit.kit.obvetra.ObveTraManager
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.AiBridgeHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.BusinessHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.DatabaseHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.FileHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.LogHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.NetFlowHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.PresetHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.RouterHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.TrackingHandler
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * 沙盒查看器的HTTP服务器
 * 基于NanoHTTPD实现，处理HTTP请求并提供相应的响应
 * 该服务器嵌入到Android应用中，允许本地通过PC浏览器访问应用的沙盒内容，
 * 包括文件系统、数据库、日志、网络流量等诸多信息
 *
 * @property context 应用上下文
 * @param port 服务器端口
 */
class SandboxWebServer(private val context: Context, port: Int) : NanoHTTPD(port) {

    companion object {
        // 日志标签
        private const val TAG = "SandboxWebServer"
    }

    /**
     * Handlers are built once with the server and shared by every request this instance serves, so
     * any state they hold lives as long as the server.
     */
    private val businessHandler = BusinessHandler(context)
    private val fileHandler = FileHandler(context)
    private val databaseHandler = DatabaseHandler(context)
    private val logHandler = LogHandler()
    private val netFlowHandler = NetFlowHandler()
    private val routerHandler = RouterHandler()
    private val presetHandler = PresetHandler()
    private val trackingHandler = TrackingHandler()
    /**
     * A lambda is passed instead of a value, so the handler can call detectBridgeEnvironment
     * whenever it needs the build type rather than only at construction.
     */
    private val aiBridgeHandler = AiBridgeHandler(context, { detectBridgeEnvironment() })

    /**
     * 为响应添加CORS头
     */
    private fun addCorsHeaders(response: Response): Response {
        // The wildcard origin lets a page loaded from any host call these endpoints, and
        // Content-Type is the only extra request header allowed cross-origin.
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Headers", "Content-Type")
        // 43200 seconds is 12 hours, which is how long a browser may reuse a preflight result
        // before sending OPTIONS again.
        response.addHeader("Access-Control-max-age", "43200") // 12小时
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        return response
    }

    /**
     * 为响应添加禁用缓存的头
     */
    private fun addNoCacheHeaders(response: Response): Response {
        response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0")
        response.addHeader("Pragma", "no-cache")
        response.addHeader("Expires", "0")
        return response
    }

    private fun detectBridgeEnvironment(): String {
        // A null applicationInfo falls back to 0, and 0 has no debuggable bit, so that case
        // reports "release".
        val flags = context.applicationInfo?.flags ?: 0
        // Only the FLAG_DEBUGGABLE bit is tested; any other flags set alongside it do not change
        // the result.
        return if ((flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) "debug" else "release"
    }

    /**
     * 根据文件路径获取对应的MIME类型
     *
     * @param filePath 文件路径
     * @return MIME类型字符串
     */
    private fun getMimeType(filePath: String): String {
        // 先尝试根据固定的文件扩展名映射获取MIME类型
        val extension = filePath.substringAfterLast('.', "")
        // The extension is lowercased only for this table, so "logo.PNG" gives "png" and then
        // "image/png". Unlisted ones such as "txt" fall through to MimeTypeMap with their original
        // case, and a path with no dot reaches it as an empty string.
        when (extension.lowercase()) {
            "html", "htm" -> return "text/html"
            "css" -> return "text/css"
            "js" -> return "application/javascript"
            "json" -> return "application/json"
            "png" -> return "image/png"
            "jpg", "jpeg" -> return "image/jpeg"
            "gif" -> return "image/gif"
            "ico" -> return "image/x-icon"
            "svg" -> return "image/svg+xml"
            "eot" -> return "application/vnd.ms-fontobject"
            "ttf" -> return "font/ttf"
            "woff" -> return "font/woff"
            "woff2" -> return "font/woff2"
        }

        // 如果固定映射无法确定类型，则使用安卓的MimeTypeMap
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
    }

    private fun getRequestBody(session: IHTTPSession, files: Map<String, String>): String {
        // parseBody puts a non-form body under "postData". When it put nothing there, for example
        // after a failed parse, the handler receives an empty string. The session argument is not
        // read.
        return files["postData"] ?: ""
    }

    private fun handleTransferDevices(): Response {
        return try {
            val manager = ObveTraManager.getInstance()
            // init runs on every request with the app context, before any other manager call.
            manager.init(context)

            // The service is started only when it is not already running, so repeated polling from
            // the page does not restart it.
            if (!manager.isTransferServiceRunning()) {
                manager.startTransferService()
            }
            // Discovery is started only while no local device is known. Once one exists, later
            // calls just read the current state.
            if (manager.localDevice == null) {
                manager.startDiscovery()
            }

            // The list is whatever the manager holds at this moment, so it can differ between
            // consecutive polls.
            val devices = manager.discoveredDevices
            val localDevice = manager.localDevice
            val devicesJson = JSONArray()
            devices.forEach { devicesJson.put(it.toJson()) }

            val result = JSONObject().apply {
                put("devices", devicesJson)
                // When there is no local device, the "localDevice" key is left out entirely rather
                // than set to JSON null.
                localDevice?.let { put("localDevice", it.toJson()) }
            }
            newJsonResponse(result)
        } catch (e: Exception) {
            Log.e(TAG, "handleTransferDevices error: ${e.message}")
            // Any exception becomes a 500 JSON error, with fixed text used when the exception has
            // no message.
            newErrorResponse(e.message ?: "Transfer bridge unavailable")
        }
    }

    private fun newCorsResponse(status: Response.Status, mimeType: String, body: String): Response {
        // Used only for OPTIONS preflights. Other responses get their CORS headers at the end of
        // serve().
        return newFixedLengthResponse(status, mimeType, body).also { addCorsHeaders(it) }
    }

    /**
     * 从assets中提供静态资源（HTML、JS、CSS等）
     *
     * @param uri 请求的资源URI
     * @return 对应的Response对象
     */
    private fun serveStaticResource(uri: String): Response {
        // 默认加载index.html
        var filePath = uri.trimStart('/')
        // trimStart removes every leading slash. "/" becomes "" and is served as
        // "WebServer/index.html", while "/js/app.js" becomes "WebServer/js/app.js".
        if (filePath.isEmpty()) {
            filePath = "index.html"
        }

        return try {
            // 从"WebServer"目录加载资源
            val assetManager = context.assets
            val inputStream = assetManager.open("WebServer/$filePath")
            val mimeType = getMimeType(filePath)
            // The content length is whatever available() reports on the freshly opened asset
            // stream.
            newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, inputStream.available().toLong())
                .also { addNoCacheHeaders(it) }
        } catch (e: IOException) {
            // Only an IOException, such as a missing asset, is turned into this plain-text 404.
            Log.e(TAG, "Resource not found: $filePath")
            newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found: $filePath").also { addNoCacheHeaders(it) }
        }
    }

    /**
     * 处理所有HTTP请求的核心方法
     * 这是服务器的路由器，根据URI和请求方法将请求分发到适当的处理器
     *
     * @param session HTTP会话对象，包含请求信息
     * @return HTTP响应对象
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method
        Log.d(TAG, "Request: $method $uri")

        // 处理CORS预检请求（OPTIONS）
        if (method == Method.OPTIONS) {
            // Preflights are answered before body parsing and routing, so they never reach a
            // handler.
            return newCorsResponse(Response.Status.OK, "text/plain", "")
        }

        // 解析POST请求的请求体
        val files = mutableMapOf<String, String>()
        val params = mutableMapOf<String, String>()
        // Only POST and PUT parse a body, and every other method counts as a successful parse. A
        // failed parse is logged and routing still proceeds. Only /file/replace is told of the
        // failure; other routes just see an empty "postData".
        val parseBodySuccess = when (method) {
            Method.POST, Method.PUT -> {
                try {
                    session.parseBody(files)
                    session.parms
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing body: ${e.message}")
                    false
                }
            }

            else -> true
        }

        // 路由分发 - 根据URI和方法将请求分发到适当的处理器
        val response = when {
            // Branches are tested top to bottom and the first match wins, so exact paths are
            // checked before the /ai/v1/ prefix and before the static fallback.
            uri == "/phoneInfo" && method == Method.GET -> businessHandler.handlePhoneInfo()
            uri == "/selfInfo" && method == Method.GET -> businessHandler.handleSelfInfo()
            // The whole session is passed so the handler can read the request headers itself.
            uri == "/header" && method == Method.GET -> businessHandler.handleHeader(session)
            uri == "/getAppInfo" && method == Method.GET -> businessHandler.handleGetAppInfo()

            // 文件管理相关路由
            uri == "/list" -> fileHandler.handleList(session.parms)
            // A GET to a path without a matching method falls through to serveStaticResource and
            // usually ends as a 404. The "/list" branch above matches any method.
            uri == "/download" && method == Method.GET -> fileHandler.handleDownload(session.parms)
            uri == "/upload" && method == Method.POST -> fileHandler.handleUpload(session.parms, files)
            // The replace handler receives both the multipart test and the parse flag, so it can
            // tell a form upload from a raw body and detect a body that failed to parse.
            uri == "/file/replace" && method == Method.POST -> {
                fileHandler.handleReplace(
                    session.parms,
                    files,
                    isMultipartFormDataContentType(session.headers["content-type"]),
                    parseBodySuccess
                )
            }
            uri == "/delete" && method == Method.POST -> fileHandler.handleDelete(session.parms)
            uri == "/move" && method == Method.POST -> fileHandler.handleMove(session.parms)
            uri == "/create" && method == Method.POST -> fileHandler.handleCreate(session.parms)

            // 数据库相关路由
            uri == "/databaseList" && method == Method.GET -> databaseHandler.handleDatabaseList()
            uri == "/tableList" && method == Method.GET -> databaseHandler.handleTableList(session.parms)
            uri == "/allTableRecords" && method == Method.GET -> databaseHandler.handleAllTableRecords(session.parms)
            uri == "/updateRecord" && method == Method.GET -> databaseHandler.handleUpdateRecord(session.parms)
            uri == "/deleteRecord" && method == Method.GET -> databaseHandler.handleDeleteRecord(session.parms)
            uri == "/query" && method == Method.GET -> databaseHandler.handleQuery(session.parms)
            uri == "/downloadDb" && method == Method.GET -> databaseHandler.handleDownloadDb(session.parms)
            uri == "/getUserDefault" && method == Method.GET -> databaseHandler.handleGetUserDefault()

            // 日志相关路由
            uri == "/logs" && method == Method.POST -> logHandler.handleLogs(getRequestBody(session, files))
            uri == "/cleanLogs" && method == Method.GET -> logHandler.handleCleanLogs()

            // 网络流量相关路由
            uri == "/NetFlow/datas" && method == Method.POST -> netFlowHandler.handleDatas(getRequestBody(session, files))
            uri == "/NetFlow/setEnable" && method == Method.POST -> netFlowHandler.handleSetEnable(getRequestBody(session, files))
            // The enable state is read without a body, even though the route requires POST.
            uri == "/NetFlow/isEnable" && method == Method.POST -> netFlowHandler.handleIsEnable()
            uri == "/NetFlow/clearDatas" && method == Method.POST -> netFlowHandler.handleClearDatas()

            // 路由信息相关路由
            uri == "/router/getAllRouters" && method == Method.POST -> routerHandler.handleGetAllRouters(getRequestBody(session, files))
            uri == "/router/invokeRouter" && method == Method.POST -> routerHandler.handleInvokeRouter(getRequestBody(session, files))
            // Preset related routes
            uri == "/preset/getPresetDefinitions" && method == Method.GET -> presetHandler.handleGetPresetDefinitions()
            uri == "/preset/getVersionInfo" && method == Method.GET -> presetHandler.handleGetVersionInfo()
            uri == "/preset/applyPreset" && method == Method.POST -> presetHandler.handleApplyPreset(getRequestBody(session, files))
            // Tracking related routes
            uri == "/tracking/events" && method == Method.POST -> trackingHandler.handleEvents(getRequestBody(session, files))
            uri == "/tracking/clear" && method == Method.GET -> trackingHandler.handleClear()
            // Transfer bridge routes
            uri == "/transfer/devices" && method == Method.GET -> handleTransferDevices()

            // The prefix route is tried only after every exact path. A null from the handler means
            // an unknown sub-path and becomes a plain-text 404.
            uri.startsWith("/ai/v1/") && method == Method.GET ->
                aiBridgeHandler.handleGet(uri, session.parms)
                    ?: newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found: $uri")
            // POST is handled the same way, except that the raw body text is passed along with the
            // URI.
            uri.startsWith("/ai/v1/") && method == Method.POST ->
                aiBridgeHandler.handlePost(uri, getRequestBody(session, files))
                    ?: newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found: $uri")

            // 如果没有API路由匹配，则尝试提供静态资源
            else -> serveStaticResource(uri)
        }

        // 添加CORS头并返回最终响应
        return addCorsHeaders(response)
    }
}
