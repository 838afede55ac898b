/*
 * Connects Dart, over the method channel "flutter_garvira_plugin", to native debug tooling: DoKit
 * setup, a sandbox web server and the log, network and tracking data fed to it, a bug reporter, a
 * screen simulator, and ObveTra device discovery and transfers. onMethodCall routes each method
 * name to a handler, and every handler answers through result.success, using false, 0, null, an
 * empty string or an empty list in place of an error. The ActivityAware callbacks keep the current
 * Activity, which most handlers need at call time. The companion functions let native code call
 * into Dart through the last attached channel after posting to the main looper. The file and
 * directory openers try a fixed chain of intents and launch the first one that resolves.
 */
package com.example.flutter_garvira_plugin_impl

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.didichuxing.doraemonkit.DoKit
import com.didichuxing.doraemonkit.kit.AbstractKit
import com.didichuxing.doraemonkit.kit.obvetra.ObveTraManager
import com.didichuxing.doraemonkit.kit.sandboxviewer.SandboxViewerManager
import com.didichuxing.doraemonkit.kit.sandboxviewer.data.LogDataManager
import com.didichuxing.doraemonkit.kit.sandboxviewer.data.NetFlowDataManager
import com.didichuxing.doraemonkit.kit.sandboxviewer.data.PresetDataManager
import com.didichuxing.doraemonkit.kit.sandboxviewer.data.TrackingDataManager
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.AiBridgeHandler
import com.didichuxing.doraemonkit.kit.sandboxviewer.handlers.BusinessHandler
import com.example.flutter_garvira_plugin_impl.garvira_plugin.BugReporterPlugin
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ObveTraPlugin
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ImportPresetPlugin
import com.example.flutter_garvira_plugin_impl.garvira_plugin.QuickEnterPlugin
import com.example.flutter_garvira_plugin_impl.garvira_plugin.SandboxViewerPlugin
import com.example.flutter_garvira_plugin_impl.garvira_plugin.ScreenSimulatorPlugin
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.bridge.GarviraLogProvider
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui.BugReporterService
import com.example.flutter_garvira_plugin_impl.garvira_plugin.screensimulator.ScreenSimulatorActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileOutputStream

/**
 * Acts as the engine plugin, the channel's call handler, the activity lifecycle observer and the
 * activity result listener at once, so the picker result started in handlePickFile comes back to
 * this same instance.
 */
class FlutterGarviraPluginImpl: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

  /**
   * Assigned in onAttachedToEngine; because it is lateinit, reading it before that attach throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var channel: MethodChannel
  /**
   * Null while no Activity is attached, including the gap during a configuration change; handlers
   * read it at call time and answer false or null when it is missing.
   */
  private var activity: Activity? = null
  /**
   * Kept so that the result listener is removed from the same binding it was added to.
   */
  private var activityBinding: ActivityPluginBinding? = null
  /**
   * The Result of the single outstanding pickFile call. A new pickFile answers the previous one
   * with null and replaces it, and
   * onActivityResult answers whatever is stored at that moment.
   */
  private var pendingFilePickResult: Result? = null

  /**
   * Creates the channel on the engine's messenger and makes this instance the handler for every
   * incoming call.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_garvira_plugin")
    channel.setMethodCallHandler(this)
    // Publishing the channel to the companion is what lets the static entry points and the ObveTra
    // callbacks reach this engine's Dart side.
    channelInstance = channel
  }

  /**
   * Flutter delivers these calls on the platform thread, so handlers that only set fields or start
   * activities run there directly; sendText and the picker copy move their work to their own
   * threads.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "initGarviRa" -> handleInitGarviRa(call, result)
      // Sandbox Viewer
      "startWebServer" -> handleStartWebServer(call, result)
      "stopWebServer" -> handleStopWebServer(call, result)
      "isWebServerRunning" -> handleIsWebServerRunning(call, result)
      "getWebServerUrl" -> handleGetWebServerUrl(call, result)
      "addLog" -> handleAddLogData(call, result)
      "addNetFlowData" -> handleAddNetFlowData(call, result)
      "addTrackingEvent" -> handleAddTrackingEvent(call, result)
      "setAiFlowDebugSnapshot" -> {
        // If the arguments are not a map, args is null, both fields read as null and the call
        // answers false.
        val args = call.arguments as? Map<*, *>
        val flow = args?.get("flow") as? String
        val snapshotJson = args?.get("snapshotJson") as? String
        // Both values must be non-blank; a flow of "  " or an empty snapshot answers false and
        // stores nothing.
        if (!flow.isNullOrBlank() && !snapshotJson.isNullOrBlank()) {
          AiBridgeHandler.setAiFlowDebugSnapshot(flow, snapshotJson)
          result.success(true)
        } else {
          result.success(false)
        }
      }
      "clearAiFlowDebugSnapshot" -> {
        val args = call.arguments as? Map<*, *>
        val flow = args?.get("flow") as? String
        // A missing or blank flow is skipped quietly, and the call still answers null, so Dart
        // cannot tell whether anything was cleared.
        if (!flow.isNullOrBlank()) {
          AiBridgeHandler.clearAiFlowDebugSnapshot(flow)
        }
        result.success(null)
      }
      "isNetFlowEnabled" -> handleIsNetFlowEnabled(call, result)
      "initPresetData" -> handleInitPresetData(call, result)
      // Dashboard
      "setCustomDashboardInfo" -> handleSetCustomDashboardInfo(call, result)
      // BugReporter
      "isJIRAConfigured" -> handleIsJIRAConfigured(call, result)
      "presentJIRAConfig" -> handlePresentJIRAConfig(call, result)
      "presentBugReporter" -> handlePresentBugReporter(call, result)
      // ScreenSimulator
      "presentScreenSimulator" -> handlePresentScreenSimulator(call, result)
      // ObveTra
      "startTransferService" -> handleStartTransferService(call, result)
      "stopTransferService" -> handleStopTransferService(call, result)
      "getTransferServiceInfo" -> handleGetTransferServiceInfo(call, result)
      // Device-named aliases of the peer methods
      "startDeviceDiscovery" -> handleStartDeviceDiscovery(call, result)
      "stopDeviceDiscovery" -> handleStopDeviceDiscovery(call, result)
      "getDiscoveredDevices" -> handleGetDiscoveredDevices(call, result)
      "getLocalDevice" -> handleGetLocalDevice(call, result)
      // Peer methods
      "startPeerDiscovery" -> handleStartPeerDiscovery(call, result)
      "stopPeerDiscovery" -> handleStopPeerDiscovery(call, result)
      "getDiscoveredPeers" -> handleGetDiscoveredPeers(call, result)
      "getLocalPeer" -> handleGetLocalPeer(call, result)
      "sendText" -> handleSendText(call, result)
      "sendFile" -> handleSendFile(call, result)
      "sendImage" -> handleSendImage(call, result)
      "acceptTransfer" -> handleAcceptTransfer(call, result)
      "rejectTransfer" -> handleRejectTransfer(call, result)
      "cancelTransfer" -> handleCancelTransfer(call, result)
      "getTransfer" -> handleGetTransfer(call, result)
      "getActiveTransfers" -> handleGetActiveTransfers(call, result)
      "openFile" -> handleOpenFile(call, result)
      "openFileDirectory" -> handleOpenFileDirectory(call, result)
      "pickFile" -> handlePickFile(result)
      else -> {
        // notImplemented makes the Dart side throw a MissingPluginException for any name not
        // listed above.
        result.notImplemented()
      }
    }
  }

  /**
   * Detaching the handler stops further calls from reaching this instance.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // The identity check matters with several engines: if a later engine replaced channelInstance,
    // detaching an earlier one must not clear it.
    if (channelInstance === channel) channelInstance = null
  }

  // region ActivityAware

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Called once an Activity is available; from here on handlers that need an Activity work.
    activity = binding.activity
    activityBinding = binding
    // Without this listener the picker started in handlePickFile would never reach
    // onActivityResult and its Dart future would stay open.
    binding.addActivityResultListener(this)
  }

  /**
   * During a configuration change the listener is removed and the Activity cleared; calls arriving
   * before reattachment get their no-activity answers, while pendingFilePickResult is kept.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null
    activity = null
  }

  /**
   * Restores the same state as onAttachedToActivity for the recreated Activity.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    activityBinding = binding
    binding.addActivityResultListener(this)
  }

  /**
   * Final detach: the same cleanup as for a configuration change.
   */
  override fun onDetachedFromActivity() {
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null
    activity = null
  }

  /**
   * Only the picker result is handled here; the stored Result is taken and cleared before any
   * answer so that a later pickFile cannot answer it again.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Returning false passes request codes that belong to other listeners on to them.
    if (requestCode != FILE_PICK_REQUEST_CODE) return false
    val pr = pendingFilePickResult
    pendingFilePickResult = null
    // A cancelled picker, a non-OK code or an Intent without data all lead to a null answer.
    val uri: Uri? = if (resultCode == Activity.RESULT_OK) data?.data else null
    if (uri != null) {
      // The copy runs on a worker thread and the reply is posted to the main looper. Dart receives
      // a path under cacheDir/garvira_transfer, not the content Uri.
      Thread {
        // The copy reads the activity field when it runs; if the Activity has been detached by
        // then it gives null.
        val tempPath = copyUriToTempFile(uri)
        // Channel results must be answered on the platform thread, so the reply is posted back to
        // the main looper.
        Handler(Looper.getMainLooper()).post { pr?.success(tempPath) }
      }.start()
    } else {
      pr?.success(null)
    }
    // True marks the result as consumed by this plugin.
    return true
  }

  /**
   * Static entry points for native code (other DoKit kits, for example) to call into Dart, plus
   * the shared channel reference.
   */
  companion object {
    private const val TAG = "FlutterGarviraPlugin"
    private const val TRACE_PREFIX = "TRANSFER_TRACE"
    /**
     * Identifies this plugin's picker in onActivityResult; any other request code is ignored.
     */
    private const val FILE_PICK_REQUEST_CODE = 29088

    /**
     * Holds the channel of the most recently attached engine so the static entry points can reach
     * Dart. It is set in onAttachedToEngine and cleared when that engine detaches, so with several
     * engines the last one attached receives every call.
     */
    private var channelInstance: MethodChannel? = null

    /**
     * Posts to the main looper so it may be called from any thread. Every outcome leads to one
     * callback call: a Boolean answer is passed through, while a non-Boolean answer, an error,
     * notImplemented or a missing channel all give false.
     */
    @JvmStatic
    fun applyPreset(cakePresetId: String?, isLite: Boolean, presetJson: String, callback: (Boolean) -> Unit) {
      Handler(Looper.getMainLooper()).post {
        val args = mutableMapOf<String, Any?>(
          "isLite" to isLite,
          "presetJson" to presetJson
        )
        // A null id leaves the key out entirely, so Dart sees no "cakePresetId" entry rather than
        // a null value.
        if (cakePresetId != null) {
          args["cakePresetId"] = cakePresetId
        }
        val channel = channelInstance
        if (channel != null) {
          channel.invokeMethod("applyPreset", args, object : Result {
            override fun success(result: Any?) {
              callback(result as? Boolean ?: false)
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = callback(false)
            override fun notImplemented() = callback(false)
          })
        } else {
          callback(false)
        }
      }
    }

    /**
     * Reports the outcome as a string. A string answer is passed through unchanged; a non-string
     * answer becomes "Unknown error"; an error with code E and no message becomes "Error: E -
     * Unknown".
     */
    @JvmStatic
    fun navigateToRoute(routeName: String, category: String, params: Map<String, Any>, callback: (String) -> Unit) {
      Handler(Looper.getMainLooper()).post {
        val args = mapOf("name" to routeName, "cate" to category, "params" to params)
        // The try catches exceptions thrown synchronously by invokeMethod and turns them into an
        // "Error: ..." string built from the message or the exception's class name.
        try {
          val channel = channelInstance
          if (channel != null) {
            channel.invokeMethod("navigateToRoute", args, object : Result {
              override fun success(result: Any?) {
                callback(result as? String ?: "Unknown error")
              }
              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                android.util.Log.d(TAG, "navigateToRoute error: code=$errorCode, message=$errorMessage")
                callback("Error: $errorCode - ${errorMessage ?: "Unknown"}")
              }
              override fun notImplemented() {
                android.util.Log.d(TAG, "navigateToRoute notImplemented - Flutter side may not be initialized")
                callback("notImplemented - Flutter side not ready")
              }
            })
          } else {
            callback("Channel not initialized")
          }
        } catch (e: Exception) {
          android.util.Log.e(TAG, "navigateToRoute invokeMethod failed", e)
          callback("Error: ${e.message ?: e.javaClass.simpleName}")
        }
      }
    }

    /**
     * Every failure path, including a non-string answer, gives the string "[]", so callers always
     * receive something they can parse as an empty list.
     */
    @JvmStatic
    fun getAllRouters(callback: (String) -> Unit) {
      Handler(Looper.getMainLooper()).post {
        val channel = channelInstance
        if (channel != null) {
          channel.invokeMethod("getAllRouters", null, object : Result {
            override fun success(result: Any?) {
              callback(result as? String ?: "[]")
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = callback("[]")
            override fun notImplemented() = callback("[]")
          })
        } else {
          callback("[]")
        }
      }
    }

    /**
     * Fire-and-forget: no reply is requested, and the call is dropped when no channel is attached.
     */
    @JvmStatic
    fun importPresetJson(jsonString: String) {
      Handler(Looper.getMainLooper()).post {
        channelInstance?.invokeMethod("onImportPreset", mapOf("json" to jsonString))
      }
    }

    /**
     * Like importPresetJson, this sends without arguments or reply and is dropped when no channel
     * is attached.
     */
    @JvmStatic
    fun openObveTra() {
      Handler(Looper.getMainLooper()).post {
        channelInstance?.invokeMethod("openObveTra", null)
      }
    }

    /**
     * The callback gets Dart's string answer, or null for a non-string answer, an error,
     * notImplemented or a missing channel.
     */
    @JvmStatic
    fun refreshAiFlowDebug(flow: String, callback: (String?) -> Unit) {
      Handler(Looper.getMainLooper()).post {
        val channel = channelInstance
        if (channel != null) {
          channel.invokeMethod(
            "onAiFlowDebugRefresh",
            mapOf("flow" to flow),
            object : Result {
              override fun success(result: Any?) {
                callback(result as? String)
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = callback(null)

              override fun notImplemented() = callback(null)
            }
          )
        } else {
          callback(null)
        }
      }
    }

    /**
     * Calls the handler directly on the caller's thread, without the blank checks that the channel
     * method of the same name applies.
     */
    @JvmStatic
    fun setAiFlowDebugSnapshot(flow: String, snapshotJson: String) {
      AiBridgeHandler.setAiFlowDebugSnapshot(flow, snapshotJson)
    }

    @JvmStatic
    fun clearAiFlowDebugSnapshot(flow: String) {
      AiBridgeHandler.clearAiFlowDebugSnapshot(flow)
    }

    /**
     * A map answer is passed through. A non-map answer or an error gives a fallback map with
     * enabled false and one message, while notImplemented or a missing channel give enabled false
     * with a different message, so callers can tell a failed toggle from an unreachable channel.
     */
    @JvmStatic
    fun toggleActionRecord(callback: (Map<String, Any?>) -> Unit) {
      Handler(Looper.getMainLooper()).post {
        val channel = channelInstance
        if (channel != null) {
          channel.invokeMethod("toggleActionRecord", null, object : Result {
            override fun success(result: Any?) {
              callback(result as? Map<String, Any?> ?: mapOf("enabled" to false, "message" to "操作失败"))
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
              callback(mapOf("enabled" to false, "message" to "操作失败"))
            }
            override fun notImplemented() {
              callback(mapOf("enabled" to false, "message" to "DoKit 通道未就绪"))
            }
          })
        } else {
          callback(mapOf("enabled" to false, "message" to "DoKit 通道未就绪"))
        }
      }
    }
  }

  // endregion

  private fun buildExternalDirectoryUri(directory: File): Uri? {
    // Maps a File to a tree Uri on the primary volume, or null when the directory lies outside the
    // primary external storage root or canonicalisation throws.
    return try {
      // Both paths are canonicalised so that links such as /sdcard resolve to the same real path
      // before the prefix test. Example: root /storage/emulated/0 and directory
      // /storage/emulated/0/Download/garvira give the relative path "Download/garvira".
      val rootPath = Environment.getExternalStorageDirectory().canonicalFile.absolutePath
      val directoryPath = directory.canonicalFile.absolutePath
      if (directoryPath.startsWith(rootPath)) {
        // The relative part is handed to the String overload, which builds the "primary:" document
        // id.
        buildExternalDirectoryUri(directoryPath.removePrefix(rootPath).trimStart('/'))
      } else {
        null
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Collects candidate intents from most to least specific and launches the first one any
   * installed app can handle.
   */
  private fun tryOpenDirectory(currentActivity: Activity, directory: File): Boolean {
    val candidates = mutableListOf<Intent>()
    // The document tree picker comes first, and only when the directory sits under the primary
    // external storage root.
    val directoryTreeUri = buildExternalDirectoryUri(directory)
    if (directoryTreeUri != null) {
      candidates.add(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        putExtra(DocumentsContract.EXTRA_INITIAL_URI, directoryTreeUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
      })
    }

    // The three VIEW candidates share one Uri, coming from a FileProvider when possible.
    val uri = buildUriForPath(currentActivity, directory)
    candidates.add(Intent(Intent.ACTION_VIEW).apply {
      // Directory MIME type of the documents contract, for viewers that register for it.
      setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    })
    candidates.add(Intent(Intent.ACTION_VIEW).apply {
      // A second directory type string, for handlers that register that one instead.
      setDataAndType(uri, "resource/folder")
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    })
    // Last candidate: no type at all, left to whatever app claims the Uri.
    candidates.add(Intent(Intent.ACTION_VIEW).apply {
      data = uri
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    })

    // Order matters: with a tree Uri, the document tree picker wins over any VIEW handler.
    for (candidate in candidates) {
      if (candidate.resolveActivity(currentActivity.packageManager) != null) {
        android.util.Log.i(
          TAG,
          "$TRACE_PREFIX open directory launch action=${candidate.action} data=${candidate.data} type=${candidate.type}"
        )
        currentActivity.startActivity(candidate)
        return true
      }
    }
    // False when nothing resolves; handleOpenFileDirectory then falls back to opening the target
    // itself.
    return false
  }

  /**
   * Opens the system downloads view only when the MediaStore relative path is inside Download;
   * otherwise it leaves the choice to the caller.
   */
  private fun tryOpenDownloads(currentActivity: Activity, relativePath: String?): Boolean {
    if (!isDownloadsRelativePath(relativePath)) {
      return false
    }
    return launchDownloads(currentActivity)
  }

  /**
   * Same as above for a real file, decided by canonical path instead of relative path.
   */
  private fun tryOpenDownloads(currentActivity: Activity, directory: File): Boolean {
    if (!isDownloadsFile(directory)) {
      return false
    }
    return launchDownloads(currentActivity)
  }

  /**
   * Builds a tree Uri on the external storage documents provider for the primary volume. Example:
   * "Download/garvira" becomes document id "primary:Download/garvira". A null, empty or "/" path gives
   * "primary:", the volume root, so this overload never returns null.
   */
  private fun buildExternalDirectoryUri(relativePath: String?): Uri? {
    val normalized = relativePath?.trimStart('/').orEmpty()
    val documentId = if (normalized.isEmpty()) {
      "primary:"
    } else {
      "primary:$normalized"
    }
    // The tree is built on the external storage documents authority, so it only points to a
    // location the system documents UI understands.
    return DocumentsContract.buildTreeDocumentUri(
      "com.android.externalstorage.documents",
      documentId
    )
  }

  /**
   * Tries a single document tree intent for a MediaStore relative path; unlike the File overload
   * it has no VIEW fallbacks.
   */
  private fun tryOpenDirectory(currentActivity: Activity, relativePath: String?): Boolean {
    val treeUri = buildExternalDirectoryUri(relativePath) ?: return false
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
      putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }
    // The resolveActivity check avoids ActivityNotFoundException from startActivity when no app
    // handles the intent.
    if (intent.resolveActivity(currentActivity.packageManager) == null) {
      return false
    }
    android.util.Log.i(
      TAG,
      "$TRACE_PREFIX open directory launch action=${intent.action} data=${intent.data} initialUri=$treeUri"
    )
    currentActivity.startActivity(intent)
    return true
  }

  /**
   * Tries two FileProvider authorities derived from the host package name, in order; getUriForFile
   * throws when an authority is not declared or does not cover the file's path, and that failure
   * is logged before the next one is tried.
   */
  private fun buildUriForPath(currentActivity: Activity, file: File): Uri {
    val authorities = listOf(
      "${currentActivity.packageName}.fileprovider",
      "${currentActivity.packageName}.flutter_garvira_fileprovider"
    )
    for (authority in authorities) {
      try {
        return FileProvider.getUriForFile(currentActivity, authority, file)
      } catch (error: Exception) {
        android.util.Log.w(
          TAG,
          "$TRACE_PREFIX file provider unavailable authority=$authority error=${error.message}"
        )
      }
    }
    StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
    // Reached only when neither authority could produce a content Uri for the file.
    return Uri.fromFile(file)
  }

  /**
   * Runs on the picker's worker thread. It copies the picked content into the app cache and
   * returns the copy's absolute path, or null when there is no Activity or any step throws.
   */
  private fun copyUriToTempFile(uri: Uri): String? {
    val context = activity?.applicationContext ?: return null
    return try {
      // Queries all columns just to read the display name; a null cursor or an empty row gives the
      // name "picked_file".
      val cursor = context.contentResolver.query(uri, null, null, null, null)
      // use closes the cursor even when reading the name throws.
      val displayName = cursor?.use {
        if (it.moveToFirst()) {
          val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
          if (nameIndex >= 0) it.getString(nameIndex) else null
        } else null
      } ?: "picked_file"

      val tempDir = File(context.cacheDir, "garvira_transfer")
      // mkdirs returns false when the directory already exists; the result is not needed because
      // the copy fails with an exception if the directory is truly missing.
      tempDir.mkdirs()
      // Keep only the last path segment so the name cannot leave the temp directory
      val tempFile = File(tempDir, File(displayName).name)

      // Both streams are closed by use; a file with the same name from an earlier pick is
      // overwritten.
      context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(tempFile).use { output ->
          input.copyTo(output)
        }
      }

      tempFile.absolutePath
    } catch (e: Exception) {
      println("CopyUriToTempFile error: ${e.message}")
      null
    }
  }

  /**
   * True when the canonical path lies in either the app-specific or the public Download directory.
   * Appending the separator to both sides keeps siblings apart: /storage/emulated/0/Download/a.pdf
   * matches /storage/emulated/0/Download/, while /storage/emulated/0/DownloadOld does not.
   */
  private fun isDownloadsFile(file: File): Boolean {
    return try {
      val canonicalPath = file.canonicalFile.absolutePath
      // Null when no Activity is attached, in which case only the public directory is tested.
      val appDownloads = activity?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.canonicalPath
      val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalPath
      (appDownloads != null && (canonicalPath + File.separator).startsWith(appDownloads + File.separator)) ||
          (canonicalPath + File.separator).startsWith(publicDownloads + File.separator)
    } catch (_: Throwable) {
      // Canonicalisation and the public directory lookup may throw; any failure counts as not a
      // downloads file.
      false
    }
  }

  private fun isDownloadsRelativePath(relativePath: String?): Boolean {
    // Null, as given by queryRelativePath when the column is missing, never counts as Downloads.
    if (relativePath == null) return false
    // Trims spaces, both slashes and case. Example: " /Download/garvira/ " becomes
    // "download/garvira", which starts with "download/" and so matches; "Downloads" does not.
    val normalized = relativePath.trim().trim('/').lowercase()
    val downloadsPrefix = Environment.DIRECTORY_DOWNLOADS.lowercase()
    return normalized == downloadsPrefix || normalized.startsWith("$downloadsPrefix/")
  }

  /**
   * Opens the system downloads list rather than the file's own folder; false when no app handles
   * that action.
   */
  private fun launchDownloads(currentActivity: Activity): Boolean {
    val downloadsIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
    if (downloadsIntent.resolveActivity(currentActivity.packageManager) == null) {
      return false
    }
    android.util.Log.i(TAG, "$TRACE_PREFIX open downloads action=${downloadsIntent.action}")
    currentActivity.startActivity(downloadsIntent)
    return true
  }

  /**
   * Returns the Uri only for the content scheme; a plain path such as /sdcard/a.txt has no scheme,
   * gives null and takes the File branch in the callers.
   */
  private fun parseContentUri(filePath: String): Uri? {
    return try {
      val uri = Uri.parse(filePath)
      if (uri.scheme == ContentResolver.SCHEME_CONTENT) uri else null
    } catch (_: Throwable) {
      null
    }
  }

  private fun queryRelativePath(currentActivity: Activity, uri: Uri): String? {
    return try {
      // RELATIVE_PATH is a MediaStore column. Providers that do not expose it give index -1 and so
      // null. Trailing slashes are removed, e.g. "Download/garvira/" becomes "Download/garvira".
      currentActivity.contentResolver.query(
        uri,
        arrayOf(MediaStore.MediaColumns.RELATIVE_PATH),
        null,
        null,
        null
      )?.use { cursor ->
        if (!cursor.moveToFirst()) {
          // An empty cursor means the provider has no row for this Uri.
          null
        } else {
          val relativePathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
          if (relativePathIndex < 0) {
            null
          } else {
            cursor.getString(relativePathIndex)?.trim()?.trimEnd('/')
          }
        }
      }
    } catch (_: Throwable) {
      null
    }
  }

  private fun tryOpenContentUri(currentActivity: Activity, uri: Uri): Boolean {
    val mimeType = currentActivity.contentResolver.getType(uri) ?: "*/*"
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, mimeType)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The check is made on the inner intent, because a chooser intent always resolves even when no
    // app can view the data.
    if (intent.resolveActivity(currentActivity.packageManager) == null) {
      return false
    }
    android.util.Log.i(TAG, "$TRACE_PREFIX open content fallback uri=$uri mime=$mimeType")
    currentActivity.startActivity(Intent.createChooser(intent, "打开文件"))
    return true
  }

  private fun tryOpenFile(currentActivity: Activity, file: File): Boolean {
    val extension = file.extension
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    val uri = buildUriForPath(currentActivity, file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, mimeType)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    if (intent.resolveActivity(currentActivity.packageManager) == null) {
      return false
    }
    currentActivity.startActivity(Intent.createChooser(intent, "打开文件"))
    return true
  }

  // region DoKit

  private fun handleInitGarviRa(call: MethodCall, result: Result) {
    // Builds and shows DoKit with this plugin's kits unless the environment is missing, "prod" or
    // "Prod"; those cases skip setup but still answer true, and only an exception answers false.
    try {
      val args = call.arguments as? Map<*, *>
      val environment = args?.get("environment") as? String
      println("DoKit environment: $environment")

      val app = activity?.application
      val context = activity?.applicationContext

      // The comparison is exact, so "PROD" or "production" would still build DoKit.
      if (app != null && environment != null && environment != "prod" && environment != "Prod") {
        // These kit instances are the custom entries shown in DoKit.
        val kits = listOf<AbstractKit>(
          QuickEnterPlugin(),
          ImportPresetPlugin(),
          SandboxViewerPlugin(),
          ObveTraPlugin(),
          BugReporterPlugin(),
          ScreenSimulatorPlugin()
        )

        DoKit.Builder(app)
          .customKits(kits)
          .build()

        // Skips show when the floating entry is already visible, for example after a repeated
        // initGarviRa.
        if (!DoKit.isMainIconShow) {
          DoKit.show()
        }

        // The log provider is installed only on the setup path, after DoKit has been built.
        if (context != null) {
          val logProvider = GarviraLogProvider()
          BugReporterService.logProvider = logProvider
        }
      }

      result.success(true)
    } catch (e: Exception) {
      println("DoKit init error: ${e.message}")
      result.success(false)
    }
  }

  private fun handleSetCustomDashboardInfo(call: MethodCall, result: Result) {
    // Passes the "infos" list to the dashboard; a missing or non-list value answers false.
    try {
      val args = call.arguments as? Map<*, *>
      val infos = args?.get("infos") as? List<*>
      if (infos != null) {
        BusinessHandler.setExternalCustomInfos(infos as List<Map<String, String>>)
        result.success(true)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("SetCustomDashboardInfo error: ${e.message}")
      result.success(false)
    }
  }

  // endregion

  // region Sandbox Viewer

  private fun handleStartWebServer(call: MethodCall, result: Result) {
    // Answers the server port when the server is running after the start attempt, and 0 when there
    // is no Activity, the start did not take or an exception was thrown.
    try {
      val app = activity?.applicationContext
      if (app != null) {
        SandboxViewerManager.instance.startServer(app)
        // The running state is checked again after the start rather than assumed, so Dart gets 0
        // if the server did not come up.
        val port = if (SandboxViewerManager.instance.isServerRunning()) SandboxViewerManager.PORT else 0
        result.success(port)
      } else {
        result.success(0)
      }
    } catch (e: Exception) {
      println("StartWebServer error: ${e.message}")
      result.success(0)
    }
  }

  private fun handleStopWebServer(call: MethodCall, result: Result) {
    try {
      // Answers null whether or not the stop succeeded.
      SandboxViewerManager.instance.stopServer()
      result.success(null)
    } catch (e: Exception) {
      println("StopWebServer error: ${e.message}")
      result.success(null)
    }
  }

  private fun handleIsWebServerRunning(call: MethodCall, result: Result) {
    try {
      // An exception reads as not running.
      val running = SandboxViewerManager.instance.isServerRunning()
      result.success(running)
    } catch (e: Exception) {
      println("IsWebServerRunning error: ${e.message}")
      result.success(false)
    }
  }

  private fun handleGetWebServerUrl(call: MethodCall, result: Result) {
    try {
      // An empty message from the manager becomes null on the Dart side.
      val message = SandboxViewerManager.instance.serverMessage()
      result.success(if (message.isNotEmpty()) message else null)
    } catch (e: Exception) {
      println("GetWebServerUrl error: ${e.message}")
      result.success(null)
    }
  }

  /**
   * Forwards one log entry, given as the argument map, to the log store.
   */
  private fun handleAddLogData(call: MethodCall, result: Result) {
    try {
      // When the server is off the entry is dropped but true is answered, so Dart does not treat
      // idle periods as failures; false only means missing arguments or an exception.
      if (!SandboxViewerManager.instance.isServerRunning()) {
        result.success(true)
        return
      }
      val args = call.arguments as? Map<*, *>
      if (args != null) {
        LogDataManager.instance.addLogFromMap(args as Map<String, Any>)
        result.success(true)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("AddLogData error: ${e.message}")
      result.success(false)
    }
  }

  /**
   * Forwards one network record, with the same answering rules as handleAddLogData.
   */
  private fun handleAddNetFlowData(call: MethodCall, result: Result) {
    try {
      if (!SandboxViewerManager.instance.isServerRunning()) {
        result.success(true)
        return
      }
      // A second gate: network capture switched off also drops the record and answers true.
      val isEnabled = NetFlowDataManager.instance.isEnable
      if (!isEnabled) {
        result.success(true)
        return
      }
      val args = call.arguments as? Map<*, *>
      if (args != null) {
        NetFlowDataManager.instance.addNetFlowDataFromMap(args as Map<String, Any>)
        result.success(true)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("AddNetFlowData error: ${e.message}")
      result.success(false)
    }
  }

  /**
   * Forwards one tracking event, with the same answering rules as handleAddLogData.
   */
  private fun handleAddTrackingEvent(call: MethodCall, result: Result) {
    try {
      if (!SandboxViewerManager.instance.isServerRunning()) {
        result.success(true)
        return
      }
      val args = call.arguments as? Map<*, *>
      if (args != null) {
        TrackingDataManager.instance.addEventFromMap(args as Map<String, Any>)
        result.success(true)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("AddTrackingEvent error: ${e.message}")
      result.success(false)
    }
  }

  /**
   * An exception reads as disabled.
   */
  private fun handleIsNetFlowEnabled(call: MethodCall, result: Result) {
    try {
      val enabled = NetFlowDataManager.instance.isEnable
      result.success(enabled)
    } catch (e: Exception) {
      println("IsNetFlowEnabled error: ${e.message}")
      result.success(false)
    }
  }

  private fun handleInitPresetData(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      // The preset is read from the "presetData" key; the answer is whatever the preset manager
      // reports after parsing.
      val jsonString = args?.get("presetData") as? String
      if (jsonString != null) {
        val success = PresetDataManager.instance.initWithJsonString(jsonString)
        result.success(success)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("InitPresetData error: ${e.message}")
      result.success(false)
    }
  }

  // endregion

  // region BugReporter

  private fun handleIsJIRAConfigured(call: MethodCall, result: Result) {
    // False both when no Activity is attached and when the service says it is not configured, so
    // Dart cannot tell the two apart.
    try {
      val currentActivity = activity
      if (currentActivity != null) {
        val isConfigured = BugReporterService.isConfigured(currentActivity.applicationContext)
        result.success(isConfigured)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("IsJIRAConfigured error: ${e.message}")
      result.success(false)
    }
  }

  /**
   * True means the config screen was requested, not that the configuration was completed.
   */
  private fun handlePresentJIRAConfig(call: MethodCall, result: Result) {
    try {
      val currentActivity = activity
      if (currentActivity != null) {
        BugReporterService.presentConfig(currentActivity.applicationContext)
        result.success(true)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("PresentJIRAConfig error: ${e.message}")
      result.success(false)
    }
  }

  /**
   * Collects optional screenshot and action-record fields from the arguments and opens the bug
   * reporter; every field may be null.
   */
  private fun handlePresentBugReporter(call: MethodCall, result: Result) {
    try {
      val currentActivity = activity
      if (currentActivity != null) {
        val args = call.arguments as? Map<*, *>
        // Flutter's standard codec delivers a Dart Uint8List as a ByteArray; any other type reads
        // as no screenshot.
        val screenshotBytes = args?.get("screenshot") as? ByteArray
        val extraInfo = args?.get("extraInfo") as? String
        val actionRecordLogName = args?.get("actionRecordLogName") as? String
        val actionRecordLogPath = args?.get("actionRecordLogPath") as? String
        val actionRecordLogContent = args?.get("actionRecordLogContent") as? String
        val actionRecordExtraAttachments = args?.get("actionRecordExtraAttachments") as? List<*>
        var bitmap: Bitmap? = null
        if (screenshotBytes != null) {
          // decodeByteArray gives null for bytes it cannot decode, so the report then opens
          // without a screenshot.
          bitmap = BitmapFactory.decodeByteArray(screenshotBytes, 0, screenshotBytes.size)
        }
        BugReporterService.present(
          currentActivity,
          bitmap,
          extraInfo,
          actionRecordLogName,
          actionRecordLogPath,
          actionRecordLogContent,
          actionRecordExtraAttachments
        )
        result.success(true)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("PresentBugReporter error: ${e.message}")
      result.success(false)
    }
  }

  // endregion

  // region ScreenSimulator

  private fun handlePresentScreenSimulator(call: MethodCall, result: Result) {
    // Starts the simulator activity from the application context; true only means the start call
    // returned.
    try {
      val currentActivity = activity
      if (currentActivity != null) {
        ScreenSimulatorActivity.start(currentActivity.applicationContext)
        result.success(true)
      } else {
        result.success(false)
      }
    } catch (e: Exception) {
      println("PresentScreenSimulator error: ${e.message}")
      result.success(false)
    }
  }

  // endregion

  // region ObveTra

  private fun handleStartTransferService(call: MethodCall, result: Result) {
    // initObveTraManager runs before the start so that the manager has a context and its callbacks
    // forward to Dart; the answer is always null.
    try {
      initObveTraManager()
      ObveTraManager.getInstance().startTransferService()
      result.success(null)
    } catch (e: Exception) {
      println("StartTransferService error: ${e.message}")
      result.success(null)
    }
  }

  private fun handleStopTransferService(call: MethodCall, result: Result) {
    try {
      ObveTraManager.getInstance().stopTransferService()
      result.success(null)
    } catch (e: Exception) {
      println("StopTransferService error: ${e.message}")
      result.success(null)
    }
  }

  /**
   * On an exception Dart still gets an info map with the same keys: not running, port 0, no url
   * and protocolVersion 1.
   */
  private fun handleGetTransferServiceInfo(call: MethodCall, result: Result) {
    try {
      val info = ObveTraManager.getInstance().getTransferServiceInfo()
      result.success(info)
    } catch (e: Exception) {
      println("GetTransferServiceInfo error: ${e.message}")
      result.success(mapOf("isRunning" to false, "port" to 0, "url" to null, "protocolVersion" to 1))
    }
  }

  /**
   * Alias that keeps the device-named method working; it behaves exactly like startPeerDiscovery.
   */
  private fun handleStartDeviceDiscovery(call: MethodCall, result: Result) {
    handleStartPeerDiscovery(call, result)
  }

  /**
   * Like the transfer service, discovery first initialises the manager and installs the callbacks
   * that report found and lost devices.
   */
  private fun handleStartPeerDiscovery(call: MethodCall, result: Result) {
    try {
      initObveTraManager()
      ObveTraManager.getInstance().startDiscovery()
      result.success(null)
    } catch (e: Exception) {
      println("StartPeerDiscovery error: ${e.message}")
      result.success(null)
    }
  }

  private fun handleStopDeviceDiscovery(call: MethodCall, result: Result) {
    handleStopPeerDiscovery(call, result)
  }

  /**
   * Answers null whether or not the stop succeeded.
   */
  private fun handleStopPeerDiscovery(call: MethodCall, result: Result) {
    try {
      ObveTraManager.getInstance().stopDiscovery()
      result.success(null)
    } catch (e: Exception) {
      println("StopPeerDiscovery error: ${e.message}")
      result.success(null)
    }
  }

  private fun handleGetDiscoveredDevices(call: MethodCall, result: Result) {
    handleGetDiscoveredPeers(call, result)
  }

  /**
   * Each device is sent as its toMap form; an exception gives an empty list.
   */
  private fun handleGetDiscoveredPeers(call: MethodCall, result: Result) {
    try {
      val devices = ObveTraManager.getInstance().getDiscoveredDevices()
      result.success(devices.map { it.toMap() })
    } catch (e: Exception) {
      println("GetDiscoveredPeers error: ${e.message}")
      result.success(emptyList<Map<String, Any>>())
    }
  }

  private fun handleGetLocalDevice(call: MethodCall, result: Result) {
    handleGetLocalPeer(call, result)
  }

  /**
   * Null when there is no local device or the lookup throws.
   */
  private fun handleGetLocalPeer(call: MethodCall, result: Result) {
    try {
      val device = ObveTraManager.getInstance().getLocalDevice()
      result.success(device?.toMap())
    } catch (e: Exception) {
      println("GetLocalPeer error: ${e.message}")
      result.success(null)
    }
  }

  /**
   * Checks the arguments on the platform thread, then calls sendText on a new thread and posts the
   * Boolean answer back to the main looper.
   */
  private fun handleSendText(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val deviceId = args?.get("deviceId") as? String ?: ""
      val text = args?.get("text") as? String ?: ""
      // A missing deviceId or text becomes "" and answers false without starting a thread.
      if (deviceId.isEmpty() || text.isEmpty()) {
        result.success(false)
        return
      }

      Thread {
        try {
          val success = ObveTraManager.getInstance().sendText(deviceId, text)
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
   * Unlike sendText this runs on the platform thread and answers the transfer id from the manager,
   * with "" for missing arguments or an exception.
   */
  private fun handleSendFile(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val deviceId = args?.get("deviceId") as? String ?: ""
      val filePath = args?.get("filePath") as? String ?: ""
      if (deviceId.isEmpty() || filePath.isEmpty()) {
        result.success("")
        return
      }

      // Progress and completion for this id arrive later through the onTransferProgress,
      // onTransferComplete and onTransferError callbacks.
      val transferId = ObveTraManager.getInstance().sendFile(deviceId, filePath)
      result.success(transferId)
    } catch (e: Exception) {
      println("SendFile error: ${e.message}")
      result.success("")
    }
  }

  /**
   * Sends raw image bytes; fileName may be null and is passed through as is. Answers the transfer
   * id, or "" when the deviceId or bytes are missing.
   */
  private fun handleSendImage(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val deviceId = args?.get("deviceId") as? String ?: ""
      val imageData = args?.get("imageData") as? ByteArray
      val fileName = args?.get("fileName") as? String
      if (deviceId.isEmpty() || imageData == null) {
        result.success("")
        return
      }

      val transferId = ObveTraManager.getInstance().sendImage(deviceId, imageData, fileName)
      result.success(transferId)
    } catch (e: Exception) {
      println("SendImage error: ${e.message}")
      result.success("")
    }
  }

  /**
   * A missing id is passed on as ""; the answer is null in every case.
   */
  private fun handleAcceptTransfer(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val transferId = args?.get("transferId") as? String ?: ""
      ObveTraManager.getInstance().acceptTransfer(transferId)
      result.success(null)
    } catch (e: Exception) {
      println("AcceptTransfer error: ${e.message}")
      result.success(null)
    }
  }

  /**
   * Same argument handling and answer as acceptTransfer.
   */
  private fun handleRejectTransfer(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val transferId = args?.get("transferId") as? String ?: ""
      ObveTraManager.getInstance().rejectTransfer(transferId)
      result.success(null)
    } catch (e: Exception) {
      println("RejectTransfer error: ${e.message}")
      result.success(null)
    }
  }

  /**
   * Same argument handling and answer as acceptTransfer.
   */
  private fun handleCancelTransfer(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val transferId = args?.get("transferId") as? String ?: ""
      ObveTraManager.getInstance().cancelTransfer(transferId)
      result.success(null)
    } catch (e: Exception) {
      println("CancelTransfer error: ${e.message}")
      result.success(null)
    }
  }

  /**
   * Answers the transfer as a map, or null when the manager has no task for the id or throws.
   */
  private fun handleGetTransfer(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val transferId = args?.get("transferId") as? String ?: ""
      val task = ObveTraManager.getInstance().getTransfer(transferId)
      result.success(task?.toMap())
    } catch (e: Exception) {
      println("GetTransfer error: ${e.message}")
      result.success(null)
    }
  }

  /**
   * Answers every active transfer as a map, or an empty list on an exception.
   */
  private fun handleGetActiveTransfers(call: MethodCall, result: Result) {
    try {
      val tasks = ObveTraManager.getInstance().getActiveTransfers()
      result.success(tasks.map { it.toMap() })
    } catch (e: Exception) {
      println("GetActiveTransfers error: ${e.message}")
      result.success(emptyList<Map<String, Any>>())
    }
  }

  /**
   * Starts the system picker and leaves the Result open; onActivityResult answers it later with a
   * cache path or null.
   */
  private fun handlePickFile(result: Result) {
    try {
      val currentActivity = activity
      if (currentActivity == null) {
        result.success(null)
        return
      }
      // Only one pick can be pending, so an earlier one is completed with null first and its Dart
      // future does not hang.
      pendingFilePickResult?.success(null)
      pendingFilePickResult = result
      // GET_CONTENT with the openable category limits choices to content that openInputStream can
      // read, which copyUriToTempFile needs.
      val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
        type = "*/*"
        addCategory(Intent.CATEGORY_OPENABLE)
      }
      currentActivity.startActivityForResult(intent, FILE_PICK_REQUEST_CODE)
    } catch (e: Exception) {
      println("PickFile error: ${e.message}")
      // If launching the picker throws, for example when no picker exists, the stored Result is
      // cleared and answered right away.
      pendingFilePickResult = null
      result.success(null)
    }
  }

  /**
   * Opens a file by content Uri or filesystem path through a chooser; false for an empty path, no
   * Activity, a missing file, a content Uri no app can view, or any exception.
   */
  private fun handleOpenFile(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val filePath = args?.get("filePath") as? String ?: ""
      if (filePath.isEmpty()) {
        result.success(false)
        return
      }
      val currentActivity = activity
      if (currentActivity == null) {
        result.success(false)
        return
      }

      val contentUri = parseContentUri(filePath)
      if (contentUri != null) {
        val mimeType = currentActivity.contentResolver.getType(contentUri) ?: "*/*"
        android.util.Log.i(TAG, "$TRACE_PREFIX open file contentUri=$contentUri mime=$mimeType")
        val openIntent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(contentUri, mimeType)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (openIntent.resolveActivity(currentActivity.packageManager) == null) {
          result.success(false)
          return
        }
        currentActivity.startActivity(Intent.createChooser(openIntent, "打开文件"))
        result.success(true)
        return
      }

      // Anything that is not a content Uri is treated as a filesystem path.
      val file = File(filePath)
      if (!file.exists()) {
        android.util.Log.w(
          TAG,
          "$TRACE_PREFIX open file failed path=$filePath exists=${file.exists()} canRead=${file.canRead()} parentExists=${file.parentFile?.exists()}"
        )
        result.success(false)
        return
      }
      android.util.Log.i(
        TAG,
        "$TRACE_PREFIX open file path=$filePath size=${file.length()}"
      )
      val extension = file.extension
      val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"

      // A content Uri from a FileProvider is preferred so the receiving app can read the file
      // through the granted permission.
      val uri = buildUriForPath(currentActivity, file)
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }

      currentActivity.startActivity(Intent.createChooser(intent, "打开文件"))
      result.success(true)
    } catch (e: Exception) {
      android.util.Log.e(TAG, "$TRACE_PREFIX open file error=${e.message}", e)
      e.printStackTrace()
      result.success(false)
    }
  }

  /**
   * Opens the folder that holds a file. For a content Uri it tries the downloads view, then a
   * document tree at the MediaStore relative path, then the content itself. For a path it tries
   * the downloads view, then the directory candidates, then the file itself.
   */
  private fun handleOpenFileDirectory(call: MethodCall, result: Result) {
    try {
      val args = call.arguments as? Map<*, *>
      val filePath = args?.get("filePath") as? String ?: ""
      if (filePath.isEmpty()) {
        result.success(false)
        return
      }

      val currentActivity = activity
      if (currentActivity == null) {
        result.success(false)
        return
      }

      val contentUri = parseContentUri(filePath)
      if (contentUri != null) {
        // With no RELATIVE_PATH the value is null: the downloads test fails, and tryOpenDirectory
        // builds the "primary:" tree, so the picker opens at the volume root.
        val relativePath = queryRelativePath(currentActivity, contentUri)
        android.util.Log.i(
          TAG,
          "$TRACE_PREFIX open directory by contentUri=$contentUri relativePath=$relativePath"
        )
        if (tryOpenDownloads(currentActivity, relativePath)) {
          result.success(true)
          return
        }
        if (tryOpenDirectory(currentActivity, relativePath)) {
          result.success(true)
          return
        }
        // Last resort for content Uris: open the content itself instead of its folder.
        result.success(tryOpenContentUri(currentActivity, contentUri))
        return
      }

      val targetFile = File(filePath)
      if (!targetFile.exists()) {
        android.util.Log.w(TAG, "$TRACE_PREFIX open directory failed, file not found path=$filePath")
        result.success(false)
        return
      }

      // A directory argument is opened as is; for a file its parent is used, which is null only
      // for a path with no parent.
      val directory = if (targetFile.isDirectory) targetFile else targetFile.parentFile
      if (directory == null || !directory.exists()) {
        android.util.Log.w(TAG, "$TRACE_PREFIX open directory failed, parent not found path=$filePath")
        result.success(false)
        return
      }

      android.util.Log.i(TAG, "$TRACE_PREFIX open directory path=${directory.absolutePath}")
      if (tryOpenDownloads(currentActivity, directory)) {
        result.success(true)
        return
      }
      if (tryOpenDirectory(currentActivity, directory)) {
        result.success(true)
        return
      }

      // When no folder intent resolves, the target itself is opened, which may be the directory
      // when a directory was passed.
      result.success(tryOpenFile(currentActivity, targetFile))
    } catch (e: Exception) {
      android.util.Log.e(TAG, "$TRACE_PREFIX open directory error=${e.message}", e)
      e.printStackTrace()
      result.success(false)
    }
  }

  /**
   * Initialises the singleton manager with the application context and installs the
   * Dart-forwarding callbacks; with no Activity attached neither step runs. It runs before every
   * start of the service or discovery.
   */
  private fun initObveTraManager() {
    val app = activity?.applicationContext
    if (app != null) {
      ObveTraManager.getInstance().init(app)
      setupObveTraCallbacks()
    }
  }

  /**
   * Manager callbacks are posted to the main looper because invokeMethod must run on the platform
   * thread. They go through channelInstance, so they reach the last attached engine and are
   * dropped when none is attached.
   */
  private fun setupObveTraCallbacks() {
    val manager = ObveTraManager.getInstance()

    // Device callbacks
    manager.setOnDeviceDiscovered { device ->
      Handler(Looper.getMainLooper()).post {
        // The device is sent in its toMap form.
        channelInstance?.invokeMethod("onDeviceDiscovered", device.toMap())
      }
    }

    manager.setOnDeviceLost { deviceId ->
      Handler(Looper.getMainLooper()).post {
        // Only the id is sent, since the device is gone.
        channelInstance?.invokeMethod("onDeviceLost", mapOf("deviceId" to deviceId))
      }
    }

    // Transfer callbacks
    manager.setOnTransferRequest { request ->
      Handler(Looper.getMainLooper()).post {
        // Dart answers the request through the acceptTransfer or rejectTransfer methods.
        channelInstance?.invokeMethod("onTransferRequest", request.toMap())
      }
    }

    manager.setOnTransferProgress { transferId, progress, bytesTransferred ->
      Handler(Looper.getMainLooper()).post {
        // One event per progress report, keyed by transferId, so Dart can match it with the id
        // returned by sendFile or sendImage.
        channelInstance?.invokeMethod(
          "onTransferProgress",
          mapOf(
            "transferId" to transferId,
            "progress" to progress,
            "bytesTransferred" to bytesTransferred
          )
        )
      }
    }

    manager.setOnTransferComplete { task ->
      Handler(Looper.getMainLooper()).post {
        // The finished task is sent in full as its toMap form.
        channelInstance?.invokeMethod("onTransferComplete", task.toMap())
      }
    }

    manager.setOnTransferError { transferId, error ->
      Handler(Looper.getMainLooper()).post {
        // The error value is forwarded unchanged with its transfer id.
        channelInstance?.invokeMethod(
          "onTransferError",
          mapOf("transferId" to transferId, "error" to error)
        )
      }
    }

    // Received callbacks
    manager.setOnTextReceived { fromDeviceId, text ->
      Handler(Looper.getMainLooper()).post {
        // Sender id and text are forwarded unchanged.
        channelInstance?.invokeMethod(
          "onTextReceived",
          mapOf("fromDeviceId" to fromDeviceId, "text" to text)
        )
      }
    }

    manager.setOnFileReceived { fromDeviceId, filePath, fileName ->
      Handler(Looper.getMainLooper()).post {
        // Gives Dart the saved file's path and name, which it can then hand to openFile or
        // openFileDirectory.
        channelInstance?.invokeMethod(
          "onFileReceived",
          mapOf("fromDeviceId" to fromDeviceId, "filePath" to filePath, "fileName" to fileName)
        )
      }
    }
  }

  // endregion
}
