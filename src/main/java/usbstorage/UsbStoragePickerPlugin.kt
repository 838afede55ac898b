/*
 * Connects a Flutter app to USB devices and removable storage volumes on Android. Each method call
 * is routed to a handler that checks its arguments and then either replies at once or launches a
 * coroutine on `scope` that replies later through its `MethodChannel.Result`. Three event channels
 * push data back: device connect and disconnect events, entries from streamed directory scans, and
 * copy progress. A storage-access picker request is tied to its activity result through
 * `pendingVolumePath` and `permissionCallback`; a successful pick sets `grantedPath`, which later
 * reorders and rewrites `getConnectedDevices` replies. Handlers reply `NOT_INITIALIZED` until
 * `onAttachedToEngine` has run, and the picker needs an attached activity.
 */
package usbstorage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import com.ixribex.usb_storage_picker.UsbDeviceManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * UsbStoragePickerPlugin - Flutter plugin for USB storage management.
 */
class UsbStoragePickerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Channel names and helpers that take the plugin or its services as explicit parameters rather
     * than reading instance state.
     */
    companion object {
        const val METHODS_CHANNEL = "com.ixribex.usb_storage_picker/methods"
        const val DEVICE_EVENTS_CHANNEL = "com.ixribex.usb_storage_picker/device_events"
        const val DIRECTORY_STREAM_CHANNEL = "com.ixribex.usb_storage_picker/directory_stream"
        const val COPY_PROGRESS_CHANNEL = "com.ixribex.usb_storage_picker/copy_progress"

        const val LOG_TAG = "UsbStoragePickerPlugin"
        /**
         * When a call's `accessMode` argument equals this value, `requestPermission` forces the
         * storage-access picker and `getConnectedDevices` orders and rewrites devices against
         * `grantedPath`.
         */
        const val SECURITY_SCOPED_FOLDER = "securityScopedFolder"

        /**
         * Short form of a device used by `describeDevices` when logging previous and current
         * device sets.
         */
        private fun formatDevice(device: StorageDevice): String {
            return "{id=${device.id}, status=${device.status}, sourceType=${device.sourceType}, rootPath=${device.rootPath}}"
        }

        /**
         * True only when the map's `sourceType` is the storage-volume value, its `rootPath` is a
         * String, and the helper reports access to that path. A null helper or any missing or
         * mistyped key gives false.
         */
        private fun hasSafPermissionForMap(safHelper: SafStorageManager?, device: Map<String, Any?>): Boolean {
            val sourceType = device["sourceType"] as? String
            if (sourceType != DeviceType.STORAGE_VOLUME.value) return false
            val volumePath = device["rootPath"] as? String ?: return false
            return safHelper?.hasVolumeAccess(volumePath) ?: false
        }

        /**
         * Installed as the USB manager's access checker. It reads `safHelper` at call time, so
         * after detach it answers false.
         */
        private fun hasSafPermissionForPath(self: UsbStoragePickerPlugin, directoryPath: String): Boolean {
            return self.safHelper?.hasVolumeAccess(directoryPath) ?: false
        }

        /**
         * Returns a copy whose `rootPath` is the granted folder when that folder lies at or under
         * the device root; otherwise it returns the same map unchanged. Example: root
         * "/storage/VOL" and granted "/storage/VOL/DCIM" give a copy with rootPath
         * "/storage/VOL/DCIM".
         */
        private fun normalizeRootPath(grantedPath: String?, device: Map<String, Any?>): Map<String, Any?> {
            if (!matchesRootPath(grantedPath, device)) return device
            if (grantedPath.isNullOrEmpty()) return device
            val currentRootPath = device["rootPath"] as? String ?: return device
            // An equal path needs no copy, so the input map is returned as is.
            if (grantedPath == currentRootPath) return device
            return device.toMutableMap().apply {
                this["rootPath"] = grantedPath
            }
        }

        /**
         * Matches an exact root or a path below it. Appending "/" keeps a sibling prefix out: with
         * root "/storage/AB", the granted path "/storage/AB/x" matches but "/storage/ABC" does
         * not.
         */
        private fun matchesRootPath(grantedPath: String?, device: Map<String, Any?>): Boolean {
            if (grantedPath.isNullOrEmpty()) return false
            val sourceType = device["sourceType"] as? String
            if (sourceType != DeviceType.STORAGE_VOLUME.value) return false
            val volumePath = device["rootPath"] as? String ?: return false
            return grantedPath == volumePath || grantedPath.startsWith("$volumePath/")
        }

        /**
         * Replies with the whole listing in one answer, using an empty filter when none was given;
         * any exception becomes `LIST_ERROR` with its message.
         */
        private suspend fun ListDirectoryCoroutine(storageService: FileOperationManager, path: String, filterOptions: Map<String, Any?>?, result: MethodChannel.Result) {
            try {
                result.success(storageService.listDirectoryContinuation(path, filterOptions ?: emptyMap()))
            } catch (e: Exception) {
                result.error("LIST_ERROR", "Failed to list directory: ${e.message}", null)
            }
        }

        private suspend fun CopyFilesLambda(
            storageService: FileOperationManager,
            filePaths: List<String>,
            deviceId: String,
            targetDirectory: String?,
            rawOriginPathByFilePath: Map<String, Any?>,
            result: MethodChannel.Result,
            plugin: UsbStoragePickerPlugin
        ) {
            try {
                // Each progress map from the copy is forwarded to the copy progress channel; it is
                // dropped when no Dart listener is attached.
                val copied = storageService.copyFilesToCache(filePaths, deviceId, targetDirectory, rawOriginPathByFilePath) { progress ->
                    plugin.copyProgressHandler?.emitProgress(progress)
                }
                result.success(copied)
            } catch (e: Exception) {
                result.error("COPY_ERROR", "Failed to copy files to cache: ${e.message}", null)
            }
        }

        /**
         * Same shape as `CopyFilesLambda`, but the file list comes from the manifest at
         * `manifestPath`, and errors use the `COPY_MANIFEST_ERROR` code.
         */
        private suspend fun ManifestCopyLambda(
            storageService: FileOperationManager,
            manifestPath: String,
            deviceId: String,
            targetDirectory: String?,
            rawOriginPathByFilePath: Map<String, Any?>,
            result: MethodChannel.Result,
            plugin: UsbStoragePickerPlugin
        ) {
            try {
                val copied = storageService.copyFilesFromManifest(manifestPath, deviceId, targetDirectory, rawOriginPathByFilePath) { progress ->
                    plugin.copyProgressHandler?.emitProgress(progress)
                }
                result.success(copied)
            } catch (e: Exception) {
                result.error("COPY_MANIFEST_ERROR", "Failed to copy files from manifest: ${e.message}", null)
            }
        }

        /**
         * Runs on the IO dispatcher (see `startListDirectoryStream`). All outcomes are sent as
         * events on the directory stream channel, never through a method result. It ends with
         * exactly one of a completion event, a cancel event or an error event.
         */
        private suspend fun DirectoryStreamCoroutine(
            rootDevice: Map<String, Any?>?,
            path: String,
            plugin: UsbStoragePickerPlugin,
            streamId: String,
            deviceId: String?,
            filterOptions: Map<String, Any?>?,
            storageService: FileOperationManager
        ) {
            try {
                // Each batch is handed to a new coroutine on `scope`, which uses the Main
                // dispatcher, so the event sink is only touched on the main thread while the scan
                // keeps running on IO.
                val totalCount = storageService.listDirectoryStream(path, filterOptions, rootDevice, deviceId) { progress ->
                    plugin.scope.launch {
                        plugin.directoryStreamHandler?.emitEvent(progress)
                    }
                }
                // A scan cancelled before its first batch may still return: it ends as cancelled.
                currentCoroutineContext().ensureActive()
                // The completion event carries the total that `listDirectoryStream` returned.
                plugin.scope.launch { plugin.directoryStreamHandler?.emitEvent(mapOf("complete" to true, "total" to totalCount)) }
            } catch (e: CancellationException) {
                // `NonCancellable` detaches this launch from the scope's job, so the cancel event
                // is still delivered when the scope's children were cancelled by `dispose`.
                plugin.scope.launch(NonCancellable) {
                    plugin.directoryStreamHandler?.emitEvent(mapOf("error" to "STREAM_CANCELLED"))
                }
                // Rethrowing keeps the scan job in the cancelled state instead of letting it
                // complete normally.
                throw e
            } catch (e: Exception) {
                // Other failures end the stream with the exception message and are not rethrown,
                // so the scan job completes normally.
                plugin.scope.launch { plugin.directoryStreamHandler?.emitEvent(mapOf("error" to e.message)) }
            } finally {
                // Runs on every exit path and passes this coroutine's own Job along with the
                // stream id.
                storageService.removeStreamTracking(streamId, currentCoroutineContext()[Job])
            }
        }

        /**
         * `getFileThumbnail` has already filled in defaults; any exception becomes
         * `THUMBNAIL_ERROR`.
         */
        private suspend fun ThumbnailLambda(
            storageService: FileOperationManager,
            filePath: String,
            uri: String?,
            width: Int,
            height: Int,
            quality: Int,
            flag: Int,
            cacheKey: String?,
            result: MethodChannel.Result
        ) {
            try {
                result.success(storageService.getThumbnail(filePath, uri, width, height, quality, flag, cacheKey))
            } catch (e: Exception) {
                result.error("THUMBNAIL_ERROR", "Failed to get file thumbnail: ${e.message}", null)
            }
        }

        /**
         * Log lines can arrive from any thread, so they are moved to the Main dispatcher before
         * touching the method channel, which Flutter requires on the main thread.
         */
        private fun handleLog(plugin: UsbStoragePickerPlugin, level: String, category: String, message: String) {
            plugin.scope.launch(Dispatchers.Main) { LogToEngineCoroutine(plugin, level, category, message) }
        }

        /**
         * Forwards one log line to Dart as an `onLog` call; it does nothing once `methodChannel`
         * is null after detach.
         */
        private fun LogToEngineCoroutine(plugin: UsbStoragePickerPlugin, level: String, category: String, message: String) {
            plugin.methodChannel?.invokeMethod("onLog", mapOf(
                "level" to level,
                "category" to category,
                "message" to message
            ))
        }
    }

    internal var methodChannel: MethodChannel? = null
    private var deviceEventsChannel: EventChannel? = null
    private var directoryStreamChannel: EventChannel? = null
    private var copyProgressChannel: EventChannel? = null
    
    /**
     * Handlers are kept as fields so coroutines can emit into their sinks; each is null before
     * attach and after detach.
     */
    private var deviceEventsHandler: DeviceEventsStreamHandler? = null
    private var directoryStreamHandler: DirectoryStreamHandler? = null
    private var copyProgressHandler: CopyProgressStreamHandler? = null
    
    /**
     * Application context from the engine binding, used to look up `StorageManager` for volume
     * paths.
     */
    private var context: Context? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var usbDeviceManager: UsbDeviceManager? = null
    private var storageService: FileOperationManager? = null
    private var safHelper: SafStorageManager? = null

    /**
     * SupervisorJob keeps one failing call from cancelling the others. dispose cancels only the
     * work running in it; onDetachedFromEngine cancels the scope for good.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The device-event collector. It is started by `DeviceEventsStreamHandler.onListen` and
     * cancelled there, in `dispose` and in `onDetachedFromEngine`.
     */
    private var job: Job? = null

    /**
     * The method handler is set before the services exist, but each handler checks its service for
     * null first. `safHelper` is taken from `storageService`, so it must be created second, and
     * the USB manager gets its access checker before monitoring starts.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        val channel = MethodChannel(binding.binaryMessenger, METHODS_CHANNEL)
        channel.setMethodCallHandler(this)
        methodChannel = channel

        PhotoPickerLog.instance.setLogSink { level, category, message ->
            handleLog(this, level, category, message)
        }
        
        storageService = FileOperationManager(binding.applicationContext)
        // The `!!` relies on `storageService` having been assigned on the line before.
        safHelper = storageService!!.provideStorageHelper()

        usbDeviceManager = UsbDeviceManager(binding.applicationContext).apply {
            // The checker goes through the plugin instead of capturing `safHelper`, so it sees a
            // null helper after detach and answers false.
            setSafAccessChecker { path ->
                hasSafPermissionForPath(this@UsbStoragePickerPlugin, path)
            }
            startMonitoring()
        }

        deviceEventsHandler = DeviceEventsStreamHandler()
        deviceEventsChannel = EventChannel(binding.binaryMessenger, DEVICE_EVENTS_CHANNEL).apply {
            setStreamHandler(deviceEventsHandler)
        }

        directoryStreamHandler = DirectoryStreamHandler()
        directoryStreamChannel = EventChannel(binding.binaryMessenger, DIRECTORY_STREAM_CHANNEL).apply {
            setStreamHandler(directoryStreamHandler)
        }
        
        copyProgressHandler = CopyProgressStreamHandler()
        copyProgressChannel = EventChannel(binding.binaryMessenger, COPY_PROGRESS_CHANNEL).apply {
            setStreamHandler(copyProgressHandler)
        }
    }

    /**
     * Inbound calls and stream listeners are cut first, then running work is stopped, then
     * services are released. `scope.cancel` is final: a cancelled scope starts no later launches,
     * so this instance cannot serve calls again after detach.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        PhotoPickerLog.instance.setLogSink(null)
        methodChannel?.setMethodCallHandler(null)
        deviceEventsChannel?.setStreamHandler(null)
        directoryStreamChannel?.setStreamHandler(null)
        copyProgressChannel?.setStreamHandler(null)
        job?.cancel()
        job = null
        scope.cancel()
        usbDeviceManager?.release()
        usbDeviceManager = null
        storageService = null
        safHelper = null
        methodChannel = null
        deviceEventsChannel = null
        directoryStreamChannel = null
        copyProgressChannel = null
        deviceEventsHandler = null
        directoryStreamHandler = null
        copyProgressHandler = null
        context = null
    }

    /**
     * Listening for activity results is what lets the picker launched in
     * `requestSafPermissionAndWait` reach `onActivityResult`.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Listeners are removed here and added again on reattach, so the new activity binding receives
     * the picker result.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }

    /**
     * Returning false leaves every permission result to other listeners.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        return false
    }

    /**
     * Unknown method names get `notImplemented`, which Dart sees as a missing plugin method.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val deviceId = call.argument<String>("deviceId")
        val path = call.argument<String>("path")
        when (call.method) {
            "getConnectedDevices" -> getConnectedDevices(call, result)
            "listDirectory" -> listDirectory(call, result)
            "copyFilesToCache" -> copyFilesToCache(call, result)
            "copyFilesFromManifest" -> copyFilesFromManifest(call, result)
            "getFileThumbnail" -> getFileThumbnail(call, result)
            "requestPermission" -> requestPermission(call, result)
            "hasPermission" -> hasPermission(call, result)
            "resetDeviceSelectionContext" -> resetDeviceSelectionContext(result)
            "clearCache" -> clearCache(call, result)
            "dispose" -> dispose(result)
            "startListDirectoryStream" -> startListDirectoryStream(call, result)
            "cancelListDirectory" -> cancelListDirectory(call, result)
            "cancelListDirectoryByDevice" -> cancelListDirectoryByDevice(call, result)
            "cancelCopy" -> cancelCopy(result)
            "setSupportedRawFormats" -> setSupportedRawFormats(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * A null `olderThan` is passed through unchanged. Without a service the safe call skips
     * clearing and the reply is still success.
     */
    private fun clearCache(call: MethodCall, result: MethodChannel.Result) {
        val olderThan = call.argument<Long?>("olderThan")
        scope.launch {
            try {
                storageService?.clearCache(olderThan)
                result.success(null)
            } catch (e: Exception) {
                result.error("CACHE_ERROR", "Failed to clear cache: ${e.message}", null)
            }
        }
    }

    /**
     * The device is looked up by id first, then in the current device list. A storage volume
     * answers with storage-access status for its resolved path, and false when no path resolves;
     * any other device, including an unknown id, asks the USB manager.
     */
    private fun hasPermission(call: MethodCall, result: MethodChannel.Result) {
        val deviceId = call.argument<String>("deviceId")
        if (deviceId == null) { result.error("INVALID_ARGUMENT", "deviceId is required", null); return }
        val manager = usbDeviceManager ?: run { result.error("NOT_INITIALIZED", "Plugin not initialized", null); return }

        val device = manager.findDevice(deviceId) ?: manager.deviceFlow().value.find { device -> device.id == deviceId }
        
        if (device?.sourceType == DeviceType.STORAGE_VOLUME) {
            val volumePath = resolveVolumePath(deviceId, device)
            val hasPermission = if (!volumePath.isNullOrEmpty()) {
                safHelper?.hasVolumeAccess(volumePath) ?: false
            } else {
                false
            }
            result.success(hasPermission)
        } else {
            result.success(manager.hasPermission(deviceId))
        }
    }

    /**
     * Clearing `grantedPath` stops `getConnectedDevices` from promoting and rewriting the device
     * under the last picked folder.
     */
    private fun resetDeviceSelectionContext(result: MethodChannel.Result) {
        grantedPath = null
        result.success(null)
    }

    /**
     * Only one picker request is tracked at a time. A new request answers the pending one false
     * and overwrites these fields with its own callback.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null
    /**
     * Set when a picker launches and read by `onActivityResult`; a result that arrives while it is
     * null is not consumed.
     */
    private var pendingVolumePath: String? = null

    /**
     * Folder path from the last successful pick; it is kept until `resetDeviceSelectionContext`
     * clears it or a later successful pick replaces it.
     */
    private var grantedPath: String? = null

    /**
     * The picker flow is used when the caller forces it or the device is a storage volume, and
     * only when a volume path resolves. With no path, the call falls through to the USB permission
     * request even if the picker was asked for.
     */
    private fun requestPermission(call: MethodCall, result: MethodChannel.Result) {
        val deviceId = call.argument<String>("deviceId")
        if (deviceId == null) { result.error("INVALID_ARGUMENT", "deviceId is required", null); return }
        val manager = usbDeviceManager ?: run { result.error("NOT_INITIALIZED", "Plugin not initialized", null); return }
        
        // A missing `accessMode` is treated as "automatic", which never forces the picker.
        val accessMode = call.argument<String?>("accessMode") ?: "automatic"
        val useSafPermission = accessMode == SECURITY_SCOPED_FOLDER
        val device = manager.findDevice(deviceId) ?: manager.deviceFlow().value.find { device -> device.id == deviceId }
        val volumePath = resolveVolumePath(deviceId, device)

        if (useSafPermission || device?.sourceType == DeviceType.STORAGE_VOLUME) {
            if (!volumePath.isNullOrEmpty()) {
                scope.launch {
                    RequestPermissionCoroutine(volumePath, useSafPermission, this@UsbStoragePickerPlugin, result)
                }
                return
            } else {
                PhotoPickerLog.instance.warn(
                    LOG_TAG,
                    "handleRequestPermission: SAF flow requested but volumePath is empty, deviceId=$deviceId, accessMode=$accessMode, deviceType=${device?.sourceType}"
                )
            }
        } else {
            PhotoPickerLog.instance.debug(LOG_TAG, "handleRequestPermission: Using USB permission flow, deviceType=${device?.sourceType}")
        }

        manager.requestPermission(deviceId) { granted ->
            result.success(granted)
        }
    }

    /**
     * A cancelled wait still answers false before rethrowing, so the Dart call receives a reply.
     * `usePickerOnly` maps to `forcePicker`.
     */
    private suspend fun RequestPermissionCoroutine(volumePath: String, usePickerOnly: Boolean, plugin: UsbStoragePickerPlugin, result: MethodChannel.Result) {
        val granted = try {
            if (usePickerOnly) {
                plugin.requestSafPermissionAndWait(volumePath, forcePicker = true)
            } else {
                plugin.requestSafPermissionAndWait(volumePath)
            }
        } catch (e: CancellationException) {
            result.success(false)
            throw e
        }
        result.success(granted)
    }

    /**
     * The slow path picks the first non-primary removable volume whose id equals `deviceId`. A
     * volume's id is its uuid or, without one, the `hashCode` string of its path. The result is
     * the volume's path, or "/storage/<uuid>" when the path cannot be read.
     */
    private fun resolveVolumePath(deviceId: String, device: StorageDevice?): String? {
        // Fast path: if the device already knows its rootPath, use it directly
        if (device?.sourceType == DeviceType.STORAGE_VOLUME && device.rootPath.isNotEmpty()) {
            return device.rootPath
        }
        // Slow path: re-query StorageManager for the uuid
        val storageManager = context?.getSystemService(Context.STORAGE_SERVICE) as? StorageManager ?: return null
        val volumes = storageManager.storageVolumes ?: return null
        val volume = volumes.firstOrNull { v ->
            !v.isPrimary && v.isRemovable && (v.uuid ?: getVolumePath(v)?.hashCode()?.toString()) == deviceId
        } ?: return null
        return getVolumePath(volume) ?: volume.uuid?.let { "/storage/$it" }
    }

    /**
     * API 30 and above read `directory`; older releases call `getPath` by reflection. Any failure,
     * including a missing method, yields null.
     */
    private fun getVolumePath(volume: StorageVolume): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                volume.directory?.absolutePath
            } else {
                val method = volume.javaClass.getMethod("getPath")
                method.invoke(volume) as? String
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns false when there is no helper, binding or activity, and true at once when access
     * already exists, unless `forcePicker` is set. Otherwise it suspends until `onActivityResult`
     * runs the stored callback, the launch fails, or the caller is cancelled.
     */
    private suspend fun requestSafPermissionAndWait(volumePath: String, forcePicker: Boolean = false): Boolean {
        val safHelper = safHelper ?: return false
        val binding = activityBinding ?: return false
        val activity = binding.activity ?: return false

        if (!forcePicker && safHelper.hasVolumeAccess(volumePath)) {
            PhotoPickerLog.instance.debug(LOG_TAG, "requestSafPermissionAndWait: already has SAF permission, volumePath=$volumePath")
            return true
        }

        return suspendCancellableCoroutine { continuation ->

            permissionCallback?.invoke(false)
            pendingVolumePath = volumePath

            permissionCallback = { success ->
                if (continuation.isActive) {
                    continuation.resume(success)
                }
            }

            val intent = if (forcePicker) {
                // The forced picker is opened without a starting path. Otherwise a volume-specific
                // intent is used when a volume with the same path is found, and an open-tree
                // intent at the path when none is.
                safHelper.createOpenTreeIntent("")
            } else {
                val storageManager = context?.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
                val targetVolume = storageManager?.storageVolumes?.find { getVolumePath(it) == volumePath }
                targetVolume?.let { safHelper.createVolumeIntent(it) } ?: safHelper.createOpenTreeIntent(volumePath)
            }
            try {
                // The request code 9999 is the one `onActivityResult` checks for.
                activity.startActivityForResult(intent, 9999)
            } catch (e: Exception) {
                PhotoPickerLog.instance.errorWithThrowable(LOG_TAG, "requestSafPermissionAndWait: failed to launch SAF picker", e)
                pendingVolumePath = null
                permissionCallback = null
                if (continuation.isActive) {
                    continuation.resume(false)
                }
            }

            // On cancellation the pending state is cleared, so a result that arrives later is not
            // consumed by `onActivityResult`.
            continuation.invokeOnCancellation {
                pendingVolumePath = null
                permissionCallback = null
            }
        }
    }

    /**
     * The SAF request as the older helpers (ListDirectoryCoroutine, SafGrantedCoroutine,
     * RequestPermissionCoroutine) call it.
     */
    internal suspend fun requestSafPermissionWithDefaults(volumePath: String): Boolean = requestSafPermissionAndWait(volumePath)

    /**
     * Forwards both arguments unchanged to `requestSafPermissionAndWait`.
     */
    internal suspend fun requestSafPermissionStatic(volumePath: String, forcePicker: Boolean): Boolean =
        requestSafPermissionAndWait(volumePath, forcePicker)

    /**
     * Only request code 9999 with a pending volume path is consumed. Anything else returns false
     * so other listeners can handle it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 9999) {
            val volumePath = pendingVolumePath
            val callback = permissionCallback
            // Pending state is cleared before the callback runs.
            pendingVolumePath = null
            permissionCallback = null

            if (volumePath != null) {
                // `handlePickerResult` decides success from the result code, the returned intent
                // and the requested path; without a helper the result is false.
                val success = safHelper?.handlePickerResult(resultCode, data, volumePath) ?: false

                if (success) {
                    // Uses the folder the user actually picked, which can be deeper than the
                    // requested volume.
                    grantedPath = parseTreePath(data?.data, volumePath)
                    PhotoPickerLog.instance.debug(
                        LOG_TAG,
                        "onActivityResult(SAF): grantedPath=$grantedPath, requestedVolumePath=$volumePath"
                    )
                }

                // The callback resumes the suspended request, which then replies to Dart.
                callback?.invoke(success)
                return true
            }
        }
        return false
    }

    /**
     * Maps a tree document id to a "/storage" path. "VOL:DCIM/Camera" becomes
     * "/storage/VOL/DCIM/Camera", and "VOL:" becomes "/storage/VOL". An id with no colon or a
     * leading colon, a null URI, or a parse exception falls back to the requested path.
     */
    private fun parseTreePath(treeUri: Uri?, fallbackPath: String): String {
        if (treeUri == null) return fallbackPath
        return try {
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            val colonIdx = docId.indexOf(':')
            if (colonIdx <= 0) return fallbackPath
            val volumeKey = docId.substring(0, colonIdx)
            val relativePath = docId.substring(colonIdx + 1)
            if (relativePath.isBlank()) "/storage/$volumeKey" else "/storage/$volumeKey/$relativePath"
        } catch (e: Exception) {
            PhotoPickerLog.instance.warn(LOG_TAG, "parseTreePathFromUri failed, fallbackPath=$fallbackPath, uri=$treeUri")
            fallbackPath
        }
    }

    /**
     * One-shot listing with a single reply; for incremental results see
     * `startListDirectoryStream`.
     */
    private fun listDirectory(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        if (path == null) { result.error("INVALID_ARGUMENT", "path is required", null); return }
        val storageService = storageService ?: run { result.error("NOT_INITIALIZED", "Plugin not initialized", null); return }
        val filterOptions = call.argument<Map<String, Any?>?>("filter")

        scope.launch {
            ListDirectoryCoroutine(storageService, path, filterOptions, result)
        }
    }

    /**
     * Runs synchronously and hands the list to `RawFormatRegistry` before replying; a missing list
     * is an argument error.
     */
    private fun setSupportedRawFormats(call: MethodCall, result: MethodChannel.Result) {
        val formats = call.argument<List<String>?>("formats")
        if (formats == null) {
            result.error("INVALID_ARGUMENT", "formats is required", null)
            return
        }
        RawFormatRegistry.instance.setFormats(formats)
        result.success(null)
    }

    /**
     * The job is stored in `activeJob` so `cancelCopy` can stop it; a second copy replaces the
     * stored reference.
     */
    private fun copyFilesToCache(call: MethodCall, result: MethodChannel.Result) {
        val filePaths = call.argument<List<String>?>("filePaths")
        val deviceId = call.argument<String>("deviceId")
        val targetDirectory = call.argument<String?>("targetDirectory")
        // A missing mapping becomes an empty map, so the copy always receives a non-null map.
        val rawOriginPathByFilePath = call.argument<Map<String, Any?>>("rawOriginPathByFilePath") ?: emptyMap()

        if (filePaths == null || deviceId == null) { result.error("INVALID_ARGUMENT", "filePaths and deviceId are required", null); return }
        val storageService = storageService ?: run { result.error("NOT_INITIALIZED", "Plugin not initialized", null); return }

        storageService.activeJob = scope.launch {
            CopyFilesLambda(storageService, filePaths, deviceId, targetDirectory, rawOriginPathByFilePath, result, this@UsbStoragePickerPlugin)
        }
    }

    /**
     * Same storage of `activeJob` as `copyFilesToCache`, so the two copy kinds share one cancel
     * handle.
     */
    private fun copyFilesFromManifest(call: MethodCall, result: MethodChannel.Result) {
        val manifestPath = call.argument<String>("manifestPath")
        val deviceId = call.argument<String>("deviceId")
        val targetDirectory = call.argument<String?>("targetDirectory")
        val rawOriginPathByFilePath = call.argument<Map<String, Any?>>("rawOriginPathByFilePath") ?: emptyMap()

        if (manifestPath == null || deviceId == null) { result.error("INVALID_ARGUMENT", "manifestPath and deviceId are required", null); return }
        val storageService = storageService ?: run { result.error("NOT_INITIALIZED", "Plugin not initialized", null); return }

        storageService.activeJob = scope.launch {
            ManifestCopyLambda(storageService, manifestPath, deviceId, targetDirectory, rawOriginPathByFilePath, result, this@UsbStoragePickerPlugin)
        }
    }

    /**
     * Defaults: 200×200 pixels, quality 80, flag 0; `uri` and `cacheKey` may stay null.
     */
    private fun getFileThumbnail(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath")
        if (filePath == null) { result.error("INVALID_ARGUMENT", "filePath is required", null); return }
        val storageService = storageService ?: run { result.error("NOT_INITIALIZED", "Plugin not initialized", null); return }

        val uri = call.argument<String>("uri")
        val width = call.argument<Int>("width") ?: 200
        val height = call.argument<Int>("height") ?: 200
        val quality = call.argument<Int>("quality") ?: 80
        val flag = call.argument<Int>("flag") ?: 0
        val cacheKey = call.argument<String>("cacheKey")

        scope.launch {
            ThumbnailLambda(storageService, filePath, uri, width, height, quality, flag, cacheKey, result)
        }
    }

    /**
     * A caller that omits `streamId` gets a random one, which is used for tracking and cleanup.
     */
    private fun startListDirectoryStream(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        if (path == null) { result.error("INVALID_ARGUMENT", "path is required", null); return }
        val storageService = storageService ?: run { result.error("NOT_INITIALIZED", "Plugin not initialized", null); return }
        val filterOptions = call.argument<Map<String, Any?>?>("filter")
        val deviceId = call.argument<String?>("deviceId")
        val rootDevice = call.argument<Map<String, Any?>?>("device")
        val streamId = call.argument<String?>("streamId") ?: UUID.randomUUID().toString()

        // The scan runs on IO. The call replies true right away, and entries arrive only on the
        // directory stream channel. It starts even when cancelled first, so that the cancel is told.
        val scanJob = scope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
            DirectoryStreamCoroutine(rootDevice, path, this@UsbStoragePickerPlugin, streamId, deviceId, filterOptions, storageService)
        }

        // Registration happens after launch, and `DirectoryStreamCoroutine` removes the entry in
        // its `finally` block using its own Job.
        storageService.registerStream(streamId, scanJob, deviceId)
        result.success(true)
    }

    /**
     * Replies success whether or not a stream with that id is still tracked.
     */
    private fun cancelListDirectory(call: MethodCall, result: MethodChannel.Result) {
        val streamId = call.argument<String>("streamId")
        if (streamId == null) { result.error("INVALID_ARGUMENT", "streamId is required", null); return }
        storageService?.cancelStream(streamId)
        result.success(null)
    }

    /**
     * Cancels every tracked scan registered under the device id; replies success even when none
     * match.
     */
    private fun cancelListDirectoryByDevice(call: MethodCall, result: MethodChannel.Result) {
        val deviceId = call.argument<String>("deviceId")
        if (deviceId == null) { result.error("INVALID_ARGUMENT", "deviceId is required", null); return }
        storageService?.cancelStreamsForDevice(deviceId)
        result.success(null)
    }

    /**
     * Cancels whichever copy last set `activeJob`, whether a file list or a manifest copy.
     */
    private fun cancelCopy(result: MethodChannel.Result) {
        storageService?.cancelActiveJob()
        result.success(null)
    }

    /**
     * `cancelChildren` leaves the scope usable, unlike the final cancel on detach. The device
     * collector stays stopped until Dart listens to the device events channel again.
     */
    private fun dispose(result: MethodChannel.Result) {
        job?.cancel()
        // Channels, handlers and the USB manager stay registered here. Only the collector, the
        // thumbnail caches and the scope's running work are torn down.
        ThumbnailUtils2.INSTANCE.clearCaches()
        scope.coroutineContext.cancelChildren()
        result.success(null)
    }

    /**
     * In the security-scoped mode, `safHelper` and `grantedPath` are read once, so every
     * comparison in the sort sees the same values. Example: A with no access, B with access, and C
     * whose root holds the granted folder are returned as C, B, A.
     */
    fun getConnectedDevices(call: MethodCall, result: MethodChannel.Result) {
        val manager = usbDeviceManager ?: run { result.error("NOT_INITIALIZED", "Plugin not initialized", null); return }
        try {
            val accessMode = call.argument<String?>("accessMode") ?: "automatic"
            val devices = manager.connectedDeviceMaps()
            val mapped = if (accessMode == SECURITY_SCOPED_FOLDER) {
                val safSnapshot = safHelper
                val snapshot = grantedPath
                // Devices matching the granted folder first, then those with SAF access, keeping the original order otherwise.
                devices.withIndex()
                    .sortedWith(
                        compareByDescending<IndexedValue<Map<String, Any?>>> { device -> matchesRootPath(snapshot, device.value) }
                            .thenByDescending { device -> hasSafPermissionForMap(safSnapshot, device.value) }
                            .thenBy { device -> device.index }
                    )
                    .map { device -> normalizeRootPath(snapshot, device.value) }
            } else {
                devices
            }
            result.success(mapped)
        } catch (e: Exception) {
            result.error("DEVICE_ERROR", "Failed to get connected devices: ${e.message}", null)
        }
    }

    /**
     * Keeps the last device set so each emission from the device flow can be turned into connect
     * and disconnect events.
     */
    private inner class DeviceEventsStreamHandler : EventChannel.StreamHandler {
        private var eventSink: EventChannel.EventSink? = null

        fun emitEvent(event: Map<String, Any?>) {
            eventSink?.success(event)
        }

        private var events: Set<StorageDevice> = emptySet()

        /**
         * A new listen replaces any running collector, so at most one collector feeds this sink.
         */
        override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
            eventSink = sink
            job?.cancel()

            job = scope.launch {
                DeviceEventsCollectJob(this@UsbStoragePickerPlugin, this@DeviceEventsStreamHandler)
            }
        }

        /**
         * Resetting `events` makes the next listen report every current device as connected in its
         * first emission.
         */
        override fun onCancel(arguments: Any?) {
            job?.cancel()
            eventSink = null
            events = emptySet()
        }

        /**
         * Devices are compared by id only. Example: previous {a, b} and current {b, c} give
         * disconnected a and connected c; a device whose id stays but whose other fields change
         * emits nothing. Disconnects are sent before connects.
         */
        private suspend fun DeviceEventsCollectJob(plugin: UsbStoragePickerPlugin, handler: DeviceEventsStreamHandler) {
            val manager = plugin.usbDeviceManager ?: return
            manager.deviceFlow().collect { devices ->
                val current = devices.toSet()
                val previous = handler.events
                val connected = current.filter { device -> previous.none { it.id == device.id } }
                val disconnected = previous.filter { device -> current.none { it.id == device.id } }
                PhotoPickerLog.instance.debug(
                    LOG_TAG,
                    "device events: previous=${plugin.describeDevices(previous)}, current=${plugin.describeDevices(current)}"
                )
                // `events` is updated before emitting, so the next emission is compared against
                // this set.
                handler.events = current
                for (device in disconnected) {
                    // A mass storage device that reappears as a mounted volume is not reported as removed.
                    if (plugin.isReplacedByNewVolume(device, connected)) continue
                    handler.emitEvent(mapOf("type" to "disconnected", "deviceId" to device.id))
                }
                for (device in connected) {
                    PhotoPickerLog.instance.debug(LOG_TAG, "device connected: ${plugin.describeDevice(device)}")
                    handler.emitEvent(mapOf("type" to "connected", "deviceId" to device.id))
                }
            }
        }
    }

    /**
     * Full detail, used only for the connect log line.
     */
    private fun describeDevice(device: StorageDevice): String {
        return "id=${device.id}, name=${device.name}, sourceType=${device.sourceType}, rootPath=${device.rootPath}, status=${device.status}, serialNumber=${device.serialNumber}, vendorId=${device.vendorId}, productId=${device.productId}, totalSize=${device.totalSize}, availableSize=${device.availableSize}"
    }

    private fun describeDevices(devices: Set<StorageDevice>): String {
        if (devices.isEmpty()) return "[]"
        return devices.joinToString(prefix = "[", postfix = "]") { device -> formatDevice(device) }
    }

    /**
     * Applies only to a USB mass storage device with an empty `rootPath` and both vendor and
     * product ids. It counts as replaced when any newly connected storage volume has the same
     * vendor and product ids.
     */
    private fun isReplacedByNewVolume(
        disconnectedDevice: StorageDevice,
        newlyConnectedDevices: Collection<StorageDevice>
    ): Boolean {
        if (disconnectedDevice.sourceType != DeviceType.USB_MASS_STORAGE) return false
        if (disconnectedDevice.rootPath.isNotEmpty()) return false

        val vendorId = disconnectedDevice.vendorId ?: return false
        val productId = disconnectedDevice.productId ?: return false

        return newlyConnectedDevices.any { device ->
            device.sourceType == DeviceType.STORAGE_VOLUME &&
                device.vendorId == vendorId &&
                device.productId == productId
        }
    }

    /**
     * One sink serves every directory scan; events sent while no Dart listener is attached are
     * dropped.
     */
    private inner class DirectoryStreamHandler : EventChannel.StreamHandler {
        private var eventSink: EventChannel.EventSink? = null

        override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
            eventSink = sink
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }

        fun emitEvent(event: Map<String, Any?>) {
            eventSink?.success(event)
        }
    }

    /**
     * Receives progress from both copy kinds through `emitProgress`; progress is dropped while no
     * Dart listener is attached.
     */
    private inner class CopyProgressStreamHandler : EventChannel.StreamHandler {
        private var sink: EventChannel.EventSink? = null

        fun emitProgress(progress: Map<String, Any?>) {
            sink?.success(progress)
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            sink = events
        }

        override fun onCancel(arguments: Any?) {
            sink = null
        }
    }

}
