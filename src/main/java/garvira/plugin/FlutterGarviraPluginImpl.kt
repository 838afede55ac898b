/*
 * Bridges a Flutter method channel named "flutter_garvira_plugin" to native debugging tools on
 * Android: bug reporting, a screen simulator, a local web server, log and event capture, preset
 * data, and peer-to-peer file and text transfer. Calls from Dart enter through onMethodCall, which
 * routes each method name to a private handler. Each handler answers through the Flutter Result
 * and usually reports failure as a false, zero, empty or null success value rather than as an
 * error. The companion's static helpers and the transfer callbacks work in the other direction:
 * they post to the main looper and invoke Dart through the shared channel2. Handlers that need an
 * activity read the field set and cleared by the ActivityAware callbacks, and the file picker
 * pairs pickFile with onActivityResult through pendingPickResult.
 */
package garvira.plugin

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import app.analytics2.EventCache
import app.analytics2.LogStore
import app.analytics2.PresetDataManager
import app.analytics2.SessionEventCache
import app.router.DeviceInfoHandler
import ch.b_2
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui.LogHolder
import com.example.flutter_garvira_plugin_impl.garvira_plugin.screensimulator.ScreenSimulatorActivity
import transfer.TransferClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import kotlin.jvm.JvmStatic
import sandbox.viewer.SandboxViewerManager
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kits.BugReporterKit
import kits.DeviceTransferKit
import kits.JiraConfigKit
import kits.PresetKit
import kits.ScreenSimulatorKit
import kits.WebServerKit
import reporter.BugReporterFactory

/** FlutterGarviraPlugin */
class FlutterGarviraPluginImpl : FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {

    companion object {
        private const val TAG = "FlutterGarviraPlugin"
        /**
         * TRANSFER_TRACE_TAG is prefixed onto the message text of the open-file and open-directory
         * log lines so they can be filtered together under the same Logcat TAG.
         */
        private const val TRANSFER_TRACE_TAG = "TRANSFER_TRACE"

        /**
         * The code passed to startActivityForResult in pickFile. onActivityResult claims only
         * results that carry this value and leaves every other code to other listeners.
         */
        private const val PICK_FILE_REQUEST_CODE = 29088

        /**
         * Set in onAttachedToEngine and cleared on detach only while it still refers to that
         * instance's channel. While it is null, every helper below skips the Dart call, and any
         * helper that takes a callback answers it with its fallback value.
         */
        private var channel2: MethodChannel? = null

        // ============ Preset and Route Helpers ============

        @JvmStatic
        fun importPresetAsync(jsonString: String) {
            // Fire-and-forget: the JSON is wrapped under the "json" key and sent to Dart as
            // "onImportPreset" without waiting for a reply. Posting to the main looper lets
            // callers on any thread use this helper, because method channel calls are made on the
            // platform main thread. If no engine is attached when the post runs, the preset is
            // skipped without any report.
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod("onImportPreset", mapOf("json" to jsonString))
            }
        }

        /**
         * Asks Dart to apply a preset and reports a Boolean to callback on the main thread. The
         * argument map always carries isLite and presetJson and adds cakePresetId only when it is
         * non-null, so Dart sees the key absent rather than null. A non-Boolean reply, a Dart
         * error, notImplemented and a missing channel all become false.
         */
        @JvmStatic
        fun applyPresetAsync(
            cakePresetId: String?,
            isLite: Boolean,
            presetJson: String,
            callback: (Boolean) -> Unit
        ) {
            Handler(Looper.getMainLooper()).post {
                val args = mutableMapOf<String, Any>("isLite" to isLite, "presetJson" to presetJson)
                if (cakePresetId != null) {
                    args["cakePresetId"] = cakePresetId
                }
                // invokeMethod returns Unit, so channel2?.invokeMethod yields null only when
                // channel2 is null. The elvis branch therefore covers just the no-engine case, and
                // the Result object covers every call that was actually sent.
                channel2?.invokeMethod("applyPreset", args, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // If Dart returns true, the callback gets true. A reply of the string
                        // "true" or of null fails the safe cast and gives false.
                        callback(result as? Boolean ?: false)
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        callback(false)
                    }

                    override fun notImplemented() {
                        callback(false)
                    }
                }) ?: callback(false)
            }
        }

        /**
         * Fetches the route list from Dart as a string. Every failure path (non-String reply,
         * error, notImplemented, no channel) yields the two-character string "[]", so callers
         * always receive a string they can read as an empty list.
         */
        @JvmStatic
        fun getAllRoutersAsync(callback: (String) -> Unit) {
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod("getAllRouters", null, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        callback(result as? String ?: "[]")
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        callback("[]")
                    }

                    override fun notImplemented() {
                        callback("[]")
                    }
                }) ?: callback("[]")
            }
        }

        /**
         * Asks Dart to navigate, sending name, the category under the key "cate", and params.
         * Failures come back as descriptive text rather than a fixed fallback. A non-String
         * success becomes "Unknown result", and a Dart error becomes "Error: " followed by its
         * message, which prints as "null" when the message is null.
         */
        @JvmStatic
        fun navigateToRouteAsync(
            routeName: String,
            category: String,
            params: Map<String, Any>,
            callback: (String) -> Unit
        ) {
            Handler(Looper.getMainLooper()).post {
                val args = mapOf("name" to routeName, "cate" to category, "params" to params)
                channel2?.invokeMethod("navigateToRoute", args, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        callback(result as? String ?: "Unknown result")
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        callback("Error: $errorMessage")
                    }

                    override fun notImplemented() {
                        callback("Not implemented")
                    }
                }) ?: callback("Channel not initialized")
            }
        }

        /**
         * Sends "openObveTra" to Dart with no arguments and no reply handling, posted to the main
         * looper like the other helpers.
         */
        @JvmStatic
        fun openObveTraAsync() {
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod("openObveTra", null)
            }
        }
    }

    /**
     * Assigned in onAttachedToEngine and read again in onDetachedFromEngine, so attach must come
     * first or the lateinit access throws.
     */
    private lateinit var channel: MethodChannel
    /**
     * Non-null only between onAttachedToActivity (or reattach) and the matching detach. While it
     * is null, handlers that need a Context or must launch a screen answer with their failure
     * value.
     */
    private var activity: Activity? = null
    /**
     * Kept so the activity-result listener added on attach can be removed from the same binding on
     * detach.
     */
    private var binding: ActivityPluginBinding? = null
    /**
     * The Result of the pickFile call that is waiting for the system picker. At most one is held,
     * and onActivityResult takes and clears it before answering.
     */
    private var pendingPickResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Creating the channel and installing this object as its handler opens the Dart-to-native
        // path. Publishing the channel into channel2 then opens the native-to-Dart path used by
        // the static helpers and the transfer callbacks.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_garvira_plugin")
        channel.setMethodCallHandler(this)
        channel2 = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The identity check stops the detach of an older engine from clearing a channel that a
        // newer plugin instance has since published.
        if (channel2 === channel) {
            channel2 = null
        }
    }

    /**
     * Attach and reattach perform the same three steps. Registering the listener is what lets
     * onActivityResult receive the pickFile result.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        this.binding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * Config-change detach and full detach both unregister the listener and drop the references,
     * so handlers see a null activity until the next attach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        this.binding?.removeActivityResultListener(this)
        this.binding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        this.binding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        this.binding?.removeActivityResultListener(this)
        this.binding = null
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Dispatches by method name. A name with no branch gets notImplemented, which Dart
        // receives as a MissingPluginException.
        when (call.method) {
            "getPlatformVersion" -> {
                // Answers with the device's VERSION.RELEASE string, prefixed with "Android ".
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }
            "initGarviRa" -> {
                initGarviRa(call, result)
            }
            "presentBugReporter" -> {
                presentBugReporter(call, result)
            }
            "presentJIRAConfig" -> {
                presentJiraConfig(call, result)
            }
            "presentScreenSimulator" -> {
                presentScreenSimulator(call, result)
            }
            "startWebServer" -> {
                startWebServer(call, result)
            }
            "stopWebServer" -> {
                stopWebServer(call, result)
            }
            "isWebServerRunning" -> {
                isWebServerRunning(call, result)
            }
            "getWebServerUrl" -> {
                getWebServerUrl(call, result)
            }
            "addLog" -> {
                addLogData(call, result)
            }
            "addNetFlowData" -> {
                addNetFlowData(call, result)
            }
            "addTrackingEvent" -> {
                addTrackingEvent(call, result)
            }
            "isJIRAConfigured" -> {
                isJiraConfigured(call, result)
            }
            "setCustomDashboardInfo" -> {
                setCustomDashboardInfo(call, result)
            }
            "initPresetData" -> {
                initPresetData(call, result)
            }
            // ============ Peer Transfer ============
            "startTransferService" -> {
                startTransferService(call, result)
            }
            "stopTransferService" -> {
                stopTransferService(call, result)
            }
            "startPeerDiscovery" -> {
                startPeerDiscovery(call, result)
            }
            "stopPeerDiscovery" -> {
                stopPeerDiscovery(call, result)
            }
            "sendFile" -> {
                sendFile(call, result)
            }
            "sendText" -> {
                sendText(call, result)
            }
            "sendImage" -> {
                sendImage(call, result)
            }
            "pickFile" -> {
                pickFile(result)
            }
            "openFile" -> {
                openFile(call, result)
            }
            "openFileDirectory" -> {
                openFileDirectory(call, result)
            }
            "acceptTransfer" -> {
                acceptTransfer(call, result)
            }
            "rejectTransfer" -> {
                rejectTransfer(call, result)
            }
            "cancelTransfer" -> {
                cancelTransfer(call, result)
            }
            "getDiscoveredPeers" -> {
                getDiscoveredPeers(call, result)
            }
            "getLocalPeer" -> {
                getLocalPeer(call, result)
            }
            "getActiveTransfers" -> {
                getActiveTransfers(call, result)
            }
            "getTransfer" -> {
                getTransfer(call, result)
            }
            "getTransferServiceInfo" -> {
                getTransferServiceInfo(call, result)
            }
            // Aliases
            "startDeviceDiscovery" -> {
                startDeviceDiscovery(call, result)
            }
            "stopDeviceDiscovery" -> {
                stopDeviceDiscovery(call, result)
            }
            "getDiscoveredDevices" -> {
                getDiscoveredDevices(call, result)
            }
            "getLocalDevice" -> {
                getLocalDevice(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    // ============ GarviRa Basic Methods ============

    private fun initGarviRa(call: MethodCall, result: Result) {
        // Registers the tool kits only for non-production environments and only while an activity
        // is attached. The comparison is exact, so only "prod" and "Prod" skip setup, and a
        // missing environment argument also skips it. The call answers true whether or not setup
        // ran, and false only if something throws.
        try {
            val args = call.arguments as? Map<*, *>
            val environment = args?.get("environment") as? String

            println("GarviRa environment: $environment")

            val application = activity?.application
            val context = activity?.applicationContext
            if (application != null && environment != null && environment != "prod" && environment != "Prod") {
                // The six kit instances are handed as one list to e on the chain that starts at
                // b_2.a_2(application) and ends with b().
                b_2.a_2(application)
                    .e(
                        listOf(
                            PresetKit(),
                            JiraConfigKit(),
                            ScreenSimulatorKit(),
                            DeviceTransferKit(),
                            BugReporterKit(),
                            WebServerKit()
                        )
                    )
                    .b()

                // H runs only while k() returns false.
                if (!b_2.k()) {
                    b_2.H()
                }

                // Initialize Bug Reporter with the plugin-provided factory
                if (context != null) {
                    // LogHolder is initialized only on this non-production path. The bug-reporter
                    // handlers below call LogHolder without initializing it themselves.
                    LogHolder.initialize(BugReporterFactory())
                }
            }
            result.success(true)
        } catch (e: Exception) {
            println("GarviRa init error: ${e.message}")
            result.success(false)
        }
    }

    private fun presentBugReporter(call: MethodCall, result: Result) {
        // The optional "screenshot" argument arrives from Dart as a byte array and is decoded into
        // a Bitmap. If the bytes are absent, the reporter opens without a screenshot. If they
        // cannot be decoded, BitmapFactory returns null, which is passed on in the same way.
        try {
            val context = activity?.applicationContext
            if (context != null) {
                val args = call.arguments as? Map<*, *>
                val screenshotData = args?.get("screenshot") as? ByteArray

                val screenshot = if (screenshotData != null) {
                    BitmapFactory.decodeByteArray(screenshotData, 0, screenshotData.size)
                } else null

                LogHolder.presentBugReporter(context, screenshot)
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("PresentBugReporter error: ${e.message}")
            result.success(false)
        }
    }

    private fun presentJiraConfig(call: MethodCall, result: Result) {
        // Answers true once LogHolder has been asked to show the configuration screen, and false
        // when no activity is attached or the call throws.
        try {
            val context = activity?.applicationContext
            if (context != null) {
                LogHolder.presentJiraConfig(context)
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("PresentJIRAConfig error: ${e.message}")
            result.success(false)
        }
    }

    private fun presentScreenSimulator(call: MethodCall, result: Result) {
        // Starts the simulator activity from the application context and answers false when no
        // activity is attached.
        try {
            val context = activity?.applicationContext
            if (context != null) {
                ScreenSimulatorActivity.start(context)
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("PresentScreenSimulator error: ${e.message}")
            result.success(false)
        }
    }

    private fun isJiraConfigured(call: MethodCall, result: Result) {
        // Passes LogHolder's answer through. With no activity attached it answers false, which
        // Dart cannot tell apart from an unconfigured result.
        try {
            val context = activity?.applicationContext
            if (context != null) {
                result.success(LogHolder.isJiraConfigured(context))
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("IsJIRAConfigured error: ${e.message}")
            result.success(false)
        }
    }

    private fun setCustomDashboardInfo(call: MethodCall, result: Result) {
        // Expects "infos" to be a list. A missing key or a non-list value answers false without
        // touching DeviceInfoHandler; the elements of the list are forwarded unchecked.
        try {
            val args = call.arguments as? Map<*, *>
            val infos = args?.get("infos") as? List<*>

            if (infos != null) {
                DeviceInfoHandler.setInfos(infos)
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("SetCustomDashboardInfo error: ${e.message}")
            result.success(false)
        }
    }

    private fun initPresetData(call: MethodCall, result: Result) {
        // Answers with whatever loadJson reports, so a preset that fails to load gives false, just
        // as a missing "presetData" string does.
        try {
            val args = call.arguments as? Map<*, *>
            val presetData = args?.get("presetData") as? String

            if (presetData != null) {
                val manager = PresetDataManager.getInstance()
                val success = manager.loadJson(presetData)
                result.success(success)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("InitPresetData error: ${e.message}")
            result.success(false)
        }
    }

    // ============ LogStore Methods ============

    private fun addLogData(call: MethodCall, result: Result) {
        // Log capture depends on the sandbox viewer. While the viewer is not running, the entry is
        // discarded but the call still answers true, so Dart does not treat the discard as a
        // failure. Only a null or non-map argument answers false.
        try {
            if (!SandboxViewerManager.getInstance().isRunning()) {
                result.success(true)
                return
            }

            val args = call.arguments as? Map<*, *>
            if (args != null) {
                val logStore = LogStore.getInstance()
                logStore.addLogFromMap(args)
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("AddLogData error: ${e.message}")
            result.success(false)
        }
    }

    private fun addNetFlowData(call: MethodCall, result: Result) {
        // Two gates apply in order: the viewer must be running, and the session event cache must
        // be enabled. Failing either gate discards the entry and answers true.
        try {
            if (!SandboxViewerManager.getInstance().isRunning()) {
                result.success(true)
                return
            }

            if (!app.analytics2.SessionEventCache.getInstance().isEnabled()) {
                result.success(true)
                return
            }

            val args = call.arguments as? Map<*, *>
            if (args != null) {
                app.analytics2.SessionEventCache.getInstance().addEventFromMap(args)
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("AddNetFlowData error: ${e.message}")
            result.success(false)
        }
    }

    private fun addTrackingEvent(call: MethodCall, result: Result) {
        // Uses the same viewer gate as addLogData, with entries going to EventCache instead of
        // LogStore. Unlike addNetFlowData, it makes no enabled check on the cache.
        try {
            if (!SandboxViewerManager.getInstance().isRunning()) {
                result.success(true)
                return
            }

            val args = call.arguments as? Map<*, *>
            if (args != null) {
                app.analytics2.EventCache.getInstance().addEventFromMap(args)
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            println("AddTrackingEvent error: ${e.message}")
            result.success(false)
        }
    }

    // ============ SandboxViewerManager Methods ============

    private fun startWebServer(call: MethodCall, result: Result) {
        // Answers with a port number as the start status. It gives 9088 when the viewer reports
        // running right after start and 0 otherwise; 0 is also the answer when no activity is
        // attached or an exception is thrown. The number is written here and not read back from
        // the server.
        try {
            val context = activity?.applicationContext
            if (context != null) {
                SandboxViewerManager.getInstance().start(context)
                val port = if (SandboxViewerManager.getInstance().isRunning()) 9088 else 0
                result.success(port)
            } else {
                result.success(0)
            }
        } catch (e: Exception) {
            println("StartWebServer error: ${e.message}")
            result.success(0)
        }
    }

    private fun stopWebServer(call: MethodCall, result: Result) {
        // Answers null on success and on exception alike.
        try {
            SandboxViewerManager.getInstance().stop()
            result.success(null)
        } catch (e: Exception) {
            println("StopWebServer error: ${e.message}")
            result.success(null)
        }
    }

    private fun isWebServerRunning(call: MethodCall, result: Result) {
        try {
            result.success(SandboxViewerManager.getInstance().isRunning())
        } catch (e: Exception) {
            println("IsWebServerRunning error: ${e.message}")
            result.success(false)
        }
    }

    private fun getWebServerUrl(call: MethodCall, result: Result) {
        try {
            // An empty URL string is mapped to null, so Dart receives null rather than "" when no
            // URL is available.
            val url = SandboxViewerManager.getInstance().getRunningUrl()
            result.success(if (url.isNotEmpty()) url else null)
        } catch (e: Exception) {
            println("GetWebServerUrl error: ${e.message}")
            result.success(null)
        }
    }

    // ============ TransferService Methods ============

    private fun initTransferService() {
        // Needs an activity only for its application context; without one it returns before
        // touching TransferClient. Each start call runs this again and re-registers every
        // callback. Each callback posts to the main looper and forwards to Dart through channel2,
        // so events that arrive while no engine is attached are not delivered.
        val context = activity?.applicationContext ?: return

        val client = TransferClient.getInstance()
        client.init(context)

        // 注册设备发现回调
        client.setOnDeviceDiscovered { device ->
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod("onDeviceDiscovered", device.toMap())
            }
        }
        client.setOnDeviceLost { deviceId ->
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod("onDeviceLost", mapOf("deviceId" to deviceId))
            }
        }

        // 注册传输请求回调
        client.setOnTransferRequest { request ->
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod("onTransferRequest", request.toMap())
            }
        }

        // 注册传输进度回调
        client.setOnTransferProgress { transferId, progress, bytesTransferred ->
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod(
                    "onTransferProgress",
                    mapOf(
                        "transferId" to transferId,
                        "progress" to progress,
                        "bytesTransferred" to bytesTransferred
                    )
                )
            }
        }

        // 注册传输完成回调
        client.setOnTransferComplete { task ->
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod("onTransferComplete", task.toMap())
            }
        }

        // 注册传输错误回调
        client.setOnTransferError { transferId, error ->
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod(
                    "onTransferError",
                    mapOf("transferId" to transferId, "error" to error)
                )
            }
        }

        // 注册文本接收回调
        client.setOnTextReceived { fromDeviceId, text ->
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod(
                    "onTextReceived",
                    mapOf("fromDeviceId" to fromDeviceId, "text" to text)
                )
            }
        }

        // 注册文件接收回调
        client.setOnFileReceived { fromDeviceId, filePath, fileName ->
            Handler(Looper.getMainLooper()).post {
                channel2?.invokeMethod(
                    "onFileReceived",
                    mapOf(
                        "fromDeviceId" to fromDeviceId,
                        "filePath" to filePath,
                        "fileName" to fileName
                    )
                )
            }
        }
    }

    private fun startTransferService(call: MethodCall, result: Result) {
        // initTransferService runs first so the callbacks are registered before the service
        // starts. Answers null on success and on exception alike.
        try {
            initTransferService()
            TransferClient.getInstance().startTransferService()
            result.success(null)
        } catch (e: Exception) {
            println("StartTransferService error: ${e.message}")
            result.success(null)
        }
    }

    private fun stopTransferService(call: MethodCall, result: Result) {
        try {
            TransferClient.getInstance().stopTransferService()
            result.success(null)
        } catch (e: Exception) {
            println("StopTransferService error: ${e.message}")
            result.success(null)
        }
    }

    private fun startPeerDiscovery(call: MethodCall, result: Result) {
        // Follows the same init-then-start order as startTransferService, so calling discovery on
        // its own still registers the callbacks.
        try {
            initTransferService()
            TransferClient.getInstance().startPeerDiscovery()
            result.success(null)
        } catch (e: Exception) {
            println("StartPeerDiscovery error: ${e.message}")
            result.success(null)
        }
    }

    private fun stopPeerDiscovery(call: MethodCall, result: Result) {
        try {
            TransferClient.getInstance().stopPeerDiscovery()
            result.success(null)
        } catch (e: Exception) {
            println("StopPeerDiscovery error: ${e.message}")
            result.success(null)
        }
    }

    private fun sendFile(call: MethodCall, result: Result) {
        // Answers with the transfer id from TransferClient. An empty string is the failure answer,
        // used for a missing or empty deviceId or filePath and for any exception, so "" means no
        // transfer was started.
        try {
            val args = call.arguments as? Map<*, *>
            val peerId = args?.get("deviceId") as? String ?: ""
            val path = args?.get("filePath") as? String ?: ""

            if (peerId.isEmpty() || path.isEmpty()) {
                result.success("")
                return
            }

            val transferId = TransferClient.getInstance().sendFile(peerId, path)
            result.success(transferId)
        } catch (e: Exception) {
            println("SendFile error: ${e.message}")
            result.success("")
        }
    }

    private fun sendText(call: MethodCall, result: Result) {
        // Validation runs on the calling thread and answers false at once for a missing or empty
        // deviceId or text. The send runs on a new thread because TransferClient.sendText returns
        // its Boolean outcome directly. The answer is posted back to the main looper because a
        // Flutter Result is answered on the platform thread.
        try {
            val args = call.arguments as? Map<*, *>
            val peerId = args?.get("deviceId") as? String ?: ""
            val text = args?.get("text") as? String ?: ""

            if (peerId.isEmpty() || text.isEmpty()) {
                result.success(false)
                return
            }

            // 在后台线程执行发送
            Thread {
                try {
                    val success = TransferClient.getInstance().sendText(peerId, text)
                    // 切回主线程通过 Flutter MethodChannel 返回结果
                    Handler(Looper.getMainLooper()).post {
                        result.success(success)
                    }
                } catch (e: Exception) {
                    println("SendText error: ${e.message}")
                    Handler(Looper.getMainLooper()).post {
                        result.success(false)
                    }
                }
            }.start()
        } catch (e: Exception) {
            println("SendText error: ${e.message}")
            result.success(false)
        }
    }

    /**
     * 发送图片字节数据
     * 参数：deviceId, imageData (ByteArray), fileName (可选)
     */
    private fun sendImage(call: MethodCall, result: Result) {
        // Unlike sendText, this runs on the calling thread. The raw bytes and the optional
        // fileName, which may be null, are handed to TransferClient. An empty string answers a
        // missing deviceId, missing imageData or an exception; an empty byte array is passed on,
        // not rejected.
        try {
            val args = call.arguments as? Map<*, *>
            val peerId = args?.get("deviceId") as? String ?: ""
            val imageData = args?.get("imageData") as? ByteArray
            val fileName = args?.get("fileName") as? String

            if (peerId.isEmpty() || imageData == null) {
                result.success("")
                return
            }

            val transferId = TransferClient.getInstance().sendImage(peerId, imageData, fileName)
            result.success(transferId)
        } catch (e: Exception) {
            println("SendImage error: ${e.message}")
            result.success("")
        }
    }

    /**
     * 打开系统文件选择器，选中文件后返回 filePath
     */
    private fun pickFile(result: Result) {
        // Only one picker request can be outstanding. Any earlier waiting Result is answered with
        // null before this one replaces it, so no Dart future is left waiting. The chosen file
        // arrives later through onActivityResult under PICK_FILE_REQUEST_CODE, and without an
        // activity the call answers null at once.
        try {
            val activity = this.activity ?: run {
                result.success(null)
                return
            }
            pendingPickResult?.success(null)
            pendingPickResult = result

            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            activity.startActivityForResult(intent, PICK_FILE_REQUEST_CODE)
        } catch (e: Exception) {
            println("PickFile error: ${e.message}")
            // If the launch fails, the Result just stored is cleared before it is answered, so
            // onActivityResult cannot answer it a second time.
            pendingPickResult = null
            result.success(null)
        }
    }

    private fun acceptTransfer(call: MethodCall, result: Result) {
        // A missing transferId is passed on as the empty string. acceptTransfer, rejectTransfer
        // and cancelTransfer all answer null whatever the outcome.
        try {
            val args = call.arguments as? Map<*, *>
            val transferId = args?.get("transferId") as? String ?: ""

            TransferClient.getInstance().acceptTransfer(transferId)
            result.success(null)
        } catch (e: Exception) {
            println("AcceptTransfer error: ${e.message}")
            result.success(null)
        }
    }

    private fun rejectTransfer(call: MethodCall, result: Result) {
        // Uses the same argument handling and null answer as acceptTransfer.
        try {
            val args = call.arguments as? Map<*, *>
            val transferId = args?.get("transferId") as? String ?: ""

            TransferClient.getInstance().rejectTransfer(transferId)
            result.success(null)
        } catch (e: Exception) {
            println("RejectTransfer error: ${e.message}")
            result.success(null)
        }
    }

    private fun cancelTransfer(call: MethodCall, result: Result) {
        // Uses the same argument handling and null answer as acceptTransfer.
        try {
            val args = call.arguments as? Map<*, *>
            val transferId = args?.get("transferId") as? String ?: ""

            TransferClient.getInstance().cancelTransfer(transferId)
            result.success(null)
        } catch (e: Exception) {
            println("CancelTransfer error: ${e.message}")
            result.success(null)
        }
    }

    private fun getDiscoveredPeers(call: MethodCall, result: Result) {
        // Each peer is converted through toMap so the channel's standard codec can carry it. A
        // failure answers an empty list rather than null.
        try {
            val peers = TransferClient.getInstance().getDiscoveredPeers()
            result.success(peers.map { it.toMap() })
        } catch (e: Exception) {
            println("GetDiscoveredPeers error: ${e.message}")
            result.success(emptyList<Map<String, Any>>())
        }
    }

    private fun getLocalPeer(call: MethodCall, result: Result) {
        // A null local peer is answered as null, the same answer an exception gives.
        try {
            val peer = TransferClient.getInstance().getLocalPeer()
            result.success(peer?.toMap())
        } catch (e: Exception) {
            println("GetLocalPeer error: ${e.message}")
            result.success(null)
        }
    }

    private fun getActiveTransfers(call: MethodCall, result: Result) {
        // Applies the same toMap conversion and empty-list fallback as getDiscoveredPeers, this
        // time to the active transfer tasks.
        try {
            val tasks = TransferClient.getInstance().getActiveTransfers()
            result.success(tasks.map { it.toMap() })
        } catch (e: Exception) {
            println("GetActiveTransfers error: ${e.message}")
            result.success(emptyList<Map<String, Any>>())
        }
    }

    private fun getTransfer(call: MethodCall, result: Result) {
        // A missing transferId is looked up as "". Any id for which getTransfer returns null is
        // answered with null.
        try {
            val args = call.arguments as? Map<*, *>
            val transferId = args?.get("transferId") as? String ?: ""

            val task = TransferClient.getInstance().getTransfer(transferId)
            result.success(task?.toMap())
        } catch (e: Exception) {
            println("GetTransfer error: ${e.message}")
            result.success(null)
        }
    }

    private fun getTransferServiceInfo(call: MethodCall, result: Result) {
        // The service info is passed through as returned. On an exception, Dart gets a map
        // describing a stopped service: isRunning false, port 0, url null and protocolVersion 1.
        try {
            val info = TransferClient.getInstance().getTransferServiceInfo()
            result.success(info)
        } catch (e: Exception) {
            println("GetTransferServiceInfo error: ${e.message}")
            result.success(mapOf(
                "isRunning" to false,
                "port" to 0,
                "url" to null,
                "protocolVersion" to 1
            ))
        }
    }

    // ============ Aliases ============

    private fun startDeviceDiscovery(call: MethodCall, result: Result) {
        // The device-named methods delegate to the peer-named handlers, so both names share
        // arguments, answers and the init step before discovery.
        startPeerDiscovery(call, result)
    }

    private fun stopDeviceDiscovery(call: MethodCall, result: Result) {
        stopPeerDiscovery(call, result)
    }

    private fun getDiscoveredDevices(call: MethodCall, result: Result) {
        getDiscoveredPeers(call, result)
    }

    private fun getLocalDevice(call: MethodCall, result: Result) {
        getLocalPeer(call, result)
    }

    private fun openFile(call: MethodCall, result: Result) {
        try {
            val args = call.arguments as? Map<*, *>
            val path = args?.get("filePath") as? String ?: ""
            if (path.isEmpty()) {
                result.success(false)
                return
            }

            val activity = this.activity ?: run {
                result.success(false)
                return
            }

            // parseContentUri returns null for anything without the content scheme, including
            // plain paths, which then fall through to the File branch.
            val contentUri = parseContentUri(path)
            if (contentUri != null) {
                val contentMimeType = activity.contentResolver.getType(contentUri) ?: "*/*"
                Log.i(TAG, "$TRANSFER_TRACE_TAG open file contentUri=$contentUri mime=$contentMimeType")
                val contentIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(contentUri, contentMimeType)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The inner VIEW intent is checked before it is wrapped. A chooser intent would
                // resolve even when no app can view the item, so the check has to be made here.
                if (contentIntent.resolveActivity(activity.packageManager) == null) {
                    result.success(false)
                    return
                }
                activity.startActivity(Intent.createChooser(contentIntent, "打开文件"))
                result.success(true)
                return
            }

            val file = File(path)
            val resolvedFile = file.takeIf { it.exists() } ?: run {
                Log.w(TAG, "$TRANSFER_TRACE_TAG open file failed path=$path exists=${file.exists()} canRead=${file.canRead()} parentExists=${file.parentFile?.exists()}")
                result.success(false)
                return
            }
            Log.i(TAG, "$TRANSFER_TRACE_TAG open file path=$path size=${resolvedFile.length()}")
            val mimeType = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(resolvedFile.extension) ?: "*/*"

            val uri: Uri = try {
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", resolvedFile)
            } catch (e: Exception) {
                val builder = android.os.StrictMode.VmPolicy.Builder()
                android.os.StrictMode.setVmPolicy(builder.build())
                Uri.fromFile(resolvedFile)
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            activity.startActivity(Intent.createChooser(intent, "打开文件"))
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "$TRANSFER_TRACE_TAG open file error=${e.message}", e)
            e.printStackTrace()
            result.success(false)
        }
    }

    private fun openFileDirectory(call: MethodCall, result: Result) {
        // Tries to show the folder that holds the given item, working through a chain of
        // strategies and answering true as soon as one launches. For a content URI, the chain is:
        // the downloads screen when MediaStore places the item under Download, then the document
        // tree picker seeded at that relative path, then viewing the item itself. For a filesystem
        // path, the chain is: the downloads screen when the folder lies in either Downloads
        // directory, then folder-viewing intents, then opening the file itself.
        try {
            val args = call.arguments as? Map<*, *>
            val path = args?.get("filePath") as? String ?: ""
            if (path.isEmpty()) {
                result.success(false)
                return
            }

            val activity = this.activity ?: run {
                result.success(false)
                return
            }

            val contentUri = parseContentUri(path)
            if (contentUri != null) {
                val relativePath = queryRelativePath(activity, contentUri)
                Log.i(TAG, "$TRANSFER_TRACE_TAG open directory by contentUri=$contentUri relativePath=$relativePath")
                // relativePath may be null here. In that case the next step, openDownloadsTree,
                // seeds the picker at the root of primary storage.
                if (openDownloadsPath(activity, relativePath)
                    || openDownloadsTree(activity, relativePath)
                    || openWithViewIntent(activity, contentUri)
                ) {
                    result.success(true)
                } else {
                    result.success(false)
                }
                return
            }

            val file = File(path)
            if (!file.exists()) {
                Log.w(TAG, "$TRANSFER_TRACE_TAG open directory failed, file not found path=$path")
                result.success(false)
                return
            }

            // A path that is already a directory is used as it is; for a file, its parent is used,
            // so ".../Download/a.txt" opens ".../Download".
            val directory = if (file.isDirectory) file else file.parentFile
            if (directory == null || !directory.exists()) {
                Log.w(TAG, "$TRANSFER_TRACE_TAG open directory failed, parent not found path=$path")
                result.success(false)
                return
            }

            Log.i(TAG, "$TRANSFER_TRACE_TAG open directory path=${directory.absolutePath}")
            // The || chain stops at the first helper that returns true, and each helper starts an
            // activity only when it returns true, so at most one screen is launched.
            if (openDownloadsDirectory(activity, directory)
                || openDirectoryWithIntents(activity, directory)
                || openFileWithChooser(activity, file)
            ) {
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "$TRANSFER_TRACE_TAG open directory error=${e.message}", e)
            e.printStackTrace()
            result.success(false)
        }
    }

    private fun openWithViewIntent(activity: Activity, fileUri: Uri): Boolean {
        val mimeType = activity.contentResolver.getType(fileUri) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (intent.resolveActivity(activity.packageManager) == null) {
            return false
        }
        Log.i(TAG, "$TRANSFER_TRACE_TAG open content fallback uri=$fileUri mime=$mimeType")
        activity.startActivity(Intent.createChooser(intent, "打开文件"))
        return true
    }

    private fun openFileWithChooser(activity: Activity, file: File): Boolean {
        // The last resort for file paths: it opens the file rather than its folder, using the same
        // extension-based MIME lookup as openFile and the getFileUri helper. It returns false when
        // no app can view the file.
        val mimeType = android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension) ?: "*/*"
        val fileUri = getFileUri(activity, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (intent.resolveActivity(activity.packageManager) == null) {
            return false
        }
        activity.startActivity(Intent.createChooser(intent, "打开文件"))
        return true
    }

    private fun openDirectoryWithIntents(activity: Activity, directory: File): Boolean {
        // Builds candidate intents from most to least specific and launches the first one an app
        // resolves, directly rather than through a chooser. The tree-picker candidate is added
        // only when the folder maps onto primary external storage. The three VIEW candidates
        // differ only in their declared type: the DocumentsContract directory type, then
        // "resource/folder", then none. This lets an app registered for any one of them take the
        // request.
        val intents = mutableListOf<Intent>()
        val mediaStoreUri = toMediaStoreUri(directory)
        if (mediaStoreUri != null) {
            intents += Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, mediaStoreUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
        }

        val uri = getFileUri(activity, directory)
        intents += Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        intents += Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "resource/folder")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        intents += Intent(Intent.ACTION_VIEW).apply {
            data = uri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        for (intent in intents) {
            if (intent.resolveActivity(activity.packageManager) != null) {
                Log.i(TAG, "$TRANSFER_TRACE_TAG open directory launch action=${intent.action} data=${intent.data} type=${intent.type}")
                activity.startActivity(intent)
                return true
            }
        }
        return false
    }

    private fun getFileUri(activity: Activity, file: File): Uri {
        return try {
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        } catch (e: Exception) {
            val builder = android.os.StrictMode.VmPolicy.Builder()
            android.os.StrictMode.setVmPolicy(builder.build())
            Uri.fromFile(file)
        }
    }

    private fun isInDownloads(file: File): Boolean {
        // Returns true when the canonical path equals, or lies under, either this app's
        // external-files Download folder or the shared public Download folder; any exception gives
        // false. The File.separator appended before the prefix test excludes sibling folders. With
        // a public path of /storage/emulated/0/Download, ".../Download/x" matches but
        // ".../Download2" does not. Canonical paths resolve symlinks and "..", so differently
        // spelled paths to the same folder compare equal.
        return runCatching {
            val filePath = file.canonicalFile.absolutePath
            val appDownloadsPath = activity
                ?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?.canonicalPath
            val publicDownloadsPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .canonicalPath
            (appDownloadsPath != null && (filePath == appDownloadsPath || filePath.startsWith(appDownloadsPath + File.separator))) ||
                filePath == publicDownloadsPath || filePath.startsWith(publicDownloadsPath + File.separator)
        }.getOrDefault(false)
    }

    private fun openDownloadsDirectory(activity: Activity, directory: File): Boolean {
        // Sends only Downloads folders to the system downloads screen. Anything else returns false
        // so the caller tries its next option.
        if (!isInDownloads(directory)) {
            return false
        }
        return openDownloadsApp(activity)
    }

    private fun openDownloadsPath(activity: Activity, relativePath: String?): Boolean {
        if (!isDownloadsRelativePath(relativePath)) {
            return false
        }
        return openDownloadsApp(activity)
    }

    private fun isDownloadsRelativePath(relativePath: String?): Boolean {
        // Compares case-insensitively after trimming whitespace and trailing slashes. With
        // DIRECTORY_DOWNLOADS as "Download", " Download/Sub/ " becomes "download/sub" and matches,
        // and "download" matches too, but "Downloads/" becomes "downloads" and does not. A null
        // path answers false.
        if (relativePath == null) {
            return false
        }
        val normalized = relativePath.trim().trimEnd('/').lowercase(Locale.ROOT)
        val downloadsPath = Environment.DIRECTORY_DOWNLOADS.lowercase(Locale.ROOT)
        return normalized == downloadsPath || normalized.startsWith("$downloadsPath/")
    }

    private fun openDownloadsApp(activity: Activity): Boolean {
        // DownloadManager.ACTION_VIEW_DOWNLOADS opens the system list of downloads rather than a
        // specific folder. The method returns false when no app handles that intent.
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        if (intent.resolveActivity(activity.packageManager) == null) {
            return false
        }
        Log.i(TAG, "$TRANSFER_TRACE_TAG open downloads action=${intent.action}")
        activity.startActivity(intent)
        return true
    }

    private fun parseContentUri(path: String): Uri? {
        val uri = runCatching { Uri.parse(path) }.getOrNull() ?: return null
        return if (uri.scheme == ContentResolver.SCHEME_CONTENT) uri else null
    }

    private fun queryRelativePath(activity: Activity, uri: Uri): String? {
        // Reads MediaStore's RELATIVE_PATH for the item, for example "Download/Sub/" for a file in
        // a Download subfolder, with any leading slashes removed. It returns null for a null or
        // empty cursor, for a provider without that column, and for any exception, including a
        // provider that rejects the projection.
        return runCatching {
            activity.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.RELATIVE_PATH),
                null,
                null,
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    return@use null
                }
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                if (index < 0) null else cursor.getString(index)?.trim()?.trimStart('/')
            }
        }.getOrNull()
    }

    private fun toMediaStoreUri(directory: File): Uri? {
        // Converts a folder under external storage into a tree URI for the external storage
        // documents provider. With a root of /storage/emulated/0, the folder
        // /storage/emulated/0/Pictures/Shots gives the relative path "Pictures/Shots" and the
        // document id "primary:Pictures/Shots". A folder outside the root, or any exception, gives
        // null, which drops the tree-picker candidate.
        return try {
            val storageRoot = Environment.getExternalStorageDirectory().canonicalFile.absolutePath
            val canonicalDirectory = directory.canonicalFile.absolutePath
            if (!canonicalDirectory.startsWith(storageRoot)) {
                return null
            }
            val relativePath = canonicalDirectory.removePrefix(storageRoot).trim('/')
            buildTreeUri(relativePath)
        } catch (e: Exception) {
            null
        }
    }

    private fun buildTreeUri(relativePath: String?): Uri? {
        // A null or empty path yields "primary:", the root of primary storage. Surrounding slashes
        // are trimmed here as well, so "/Download/" and "Download" produce the same id,
        // "primary:Download".
        val documentId = if (relativePath.isNullOrEmpty()) {
            "primary:"
        } else {
            "primary:${relativePath.trim('/')}"
        }
        return DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents",
            documentId
        )
    }

    private fun openDownloadsTree(activity: Activity, relativePath: String?): Boolean {
        // Offers the system folder picker, opened at the item's relative folder through
        // EXTRA_INITIAL_URI, which serves as a starting location. It returns false when no app
        // handles ACTION_OPEN_DOCUMENT_TREE.
        val treeUri = buildTreeUri(relativePath) ?: return false
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        if (intent.resolveActivity(activity.packageManager) == null) {
            return false
        }
        Log.i(TAG, "$TRANSFER_TRACE_TAG open directory launch action=${intent.action} data=${intent.data} initialUri=$treeUri")
        activity.startActivity(intent)
        return true
    }

    /**
     * 从 content:// URI 读取数据，复制到 App 私有缓存目录
     */
    private fun copyUriToTempFile(uri: Uri): String? {
        // Copies the picked content into the "garvira_transfer" folder in the app's cache and
        // returns the absolute path. It returns null when no activity is attached or any step
        // throws. A display name such as "a/b.txt" is stored as "b.txt", a missing name falls back
        // to "picked_file", and a later pick with the same name writes over the earlier copy. This
        // runs on the worker thread started by onActivityResult.
        val context = activity?.applicationContext ?: return null
        try {
            // 获取文件名
            var fileName = "picked_file"
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        // 仅取文件名部分，避免写出缓存目录
                        fileName = cursor.getString(nameIndex)?.let { File(it).name } ?: fileName
                    }
                }
            }

            val tempDir = File(context.cacheDir, "garvira_transfer")
            // mkdirs returns false when the folder already exists, which is the normal case after
            // the first pick, so its result is not checked.
            tempDir.mkdirs()
            val tempFile = File(tempDir, fileName)

            // Both use blocks close their streams even when copyTo throws midway, and the
            // exception then reaches the catch below.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            return tempFile.absolutePath
        } catch (e: Exception) {
            println("CopyUriToTempFile error: ${e.message}")
            return null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Claims only PICK_FILE_REQUEST_CODE and returns true for it, which tells the Flutter
        // embedding the result was handled; any other code returns false. The pending Result is
        // taken and cleared first, so a new pickFile that arrives during the copy keeps its own
        // Result. On RESULT_OK with a URI, the copy runs on a worker thread and the path, or null
        // on failure, is posted to the main looper; a cancel or missing data answers null at once.
        if (requestCode == PICK_FILE_REQUEST_CODE) {
            val result = pendingPickResult
            pendingPickResult = null

            if (resultCode == android.app.Activity.RESULT_OK && data?.data != null) {
                val uri = data.data!!
                // 复制 URI 内容到临时文件
                Thread {
                    val tempPath = copyUriToTempFile(uri)
                    Handler(Looper.getMainLooper()).post {
                        result?.success(tempPath)
                    }
                }.start()
            } else {
                result?.success(null)
            }
            return true
        }
        return false
    }
}
