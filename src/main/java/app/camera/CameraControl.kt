/*
 * Connects a USB PTP camera to Dart over a method channel. A device arrives through an attach
 * intent, an EventBus event or a connect call, and is opened through cameraFactory. It reports
 * back through a proxy listener that goes silent once its token is replaced. Dart's camera
 * requests are acknowledged at once and their results sent later as channel calls on the UI
 * thread, while images are written under basePath/origin and basePath/thumb in folders named by
 * storage id. Thumbnail requests wait in objectCache until the camera answers or a timeout fires,
 * whichever removes the entry first; release() cancels coroutines and unregisters everything.
 */
package app.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.ArrayMap
import android.util.Log

import com.ixribex.cameraptp.ptp.Camera
import com.ixribex.cameraptp.ptp.PtpCameraControl
import com.ixribex.cameraptp.ptp.PtpConstants
import com.ixribex.cameraptp.ptp.model.ObjectInfo

import app.logging.AppEnvironment.warnWithTag
import app.usb.UsbAttachEvent
import app.usb.UsbDetachEvent

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The PTP (USB) camera side of the app: opens a camera the USB attach intent names, listens to it
 * through Camera.CameraListener, saves what the camera sends and reports it to Dart on the
 * channel [CHANNEL].
 */
class CameraControl(private val activity: Activity, binaryMessenger: BinaryMessenger) :
    Camera.CameraListener, MethodChannel.MethodCallHandler {

    /** The camera channel to Dart; null once released. */
    var messenger: MethodChannel? = MethodChannel(binaryMessenger, CHANNEL)

    /** Saved images go to basePath/origin/<storage> and their thumbnails to basePath/thumb/<storage>. */
    var basePath: String = File(activity.filesDir, "camera").path

    /** Opens the PTP camera library on a USB device, reporting to the given listener. */
    var cameraFactory: (Context, UsbDevice, Camera.CameraListener) -> Camera? = ::PtpCameraControl

    /**
     * Set by openCamera from the factory and again on the UI thread by onCameraStarted; cleared by
     * connectError, by onCameraStopped for the same instance, and by release. While it is
     * non-null, openCamera opens nothing new.
     */
    var camera: Camera? = null
        private set

    /** Made anew for each camera opened and when one is dropped: only the listener holding it reaches here. */
    @Volatile
    private var listenerToken = Any()

    /** True while the activity is started (MainActivity's onStart/onStop). */
    var isActive = false
        private set

    /**
     * SupervisorJob keeps one failed child (a rating fetch, a timeout) from cancelling the others;
     * work runs on IO unless a launch names another dispatcher. Cancelled in release, which also
     * ends any thumbnail timeouts still waiting.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Pending camera commands by object handle, run with (success, path) when they end. */
    private val objectCache: MutableMap<Int, (Boolean, String) -> Unit> = ConcurrentHashMap()

    init {
        // Dart calls arrive in onMethodCall until release detaches the handler.
        messenger?.setMethodCallHandler(this)
        // EventBus delivers the attach and detach events to the two @Subscribe methods below;
        // release must unregister or the bus keeps holding this instance.
        EventBus.getDefault().register(this)
    }

    /**
     * Takes the USB device from the attach intent and, for a camera maker's device, opens it
     * through [cameraFactory].
     */
    fun initializeCamera(intent: Intent) {
        // When the intent carries no device extra, openCamera gets null, logs and does nothing.
        openCamera(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))
    }

    /** False when the device is no camera maker's; a camera already open stays (attach intent and broadcast both come). */
    private fun openCamera(device: UsbDevice?): Boolean {
        // Rejects both a null device and one whose vendor id isCompatibleVendor refuses, so other
        // USB devices never reach the factory.
        if (device == null || !PtpConstants.isCompatibleVendor(device.vendorId)) {
            Log.i(CameraConstants.CAMERA_CONTROL_TAG, "initializeCamera: no PTP device $device")
            return false
        }
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "initializeCamera: ${device.deviceName} vid=${device.vendorId} pid=${device.productId}")
        // A second attach for the same camera (intent and broadcast, or a connect call) finds
        // camera set and keeps it; the call still counts as success.
        if (camera == null) {
            // Each open mints a fresh listener token, so callbacks from any camera opened earlier
            // are dropped by their proxies.
            camera = cameraFactory(activity, device, cameraListener())
        }
        return true
    }

    /** The listener a camera being opened reports through: silent once that camera is dropped. */
    private fun cameraListener(): Camera.CameraListener {
        // Replacing listenerToken here invalidates every proxy handed out earlier; only this
        // newest one matches.
        val token = Any().also { listenerToken = it }
        // The dynamic proxy forwards each listener call to this object by reflection while its
        // captured token is still current, and otherwise swallows it by returning null; args is
        // null for no-argument methods, hence orEmpty().
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Camera.CameraListener::class.java)) { _, method, args ->
            if (listenerToken === token) method.invoke(this, *args.orEmpty()) else null
        } as Camera.CameraListener
    }

    /** Drops the camera (shut down, or its device detached); Dart hears of it as of a stop. */
    private fun closeCamera() {
        // Nothing happens when no camera is open.
        camera?.let {
            // Runs first because it needs camera still set to reach the camera's queued tasks.
            clearPendingCameraTasks()
            // From here on the closed camera's proxy drops its callbacks, including any later
            // onCameraStopped of its own.
            listenerToken = Any()
            // Called directly rather than through the proxy, so the UI-thread block clears camera
            // and sends CAMERA_STATUS connected=false; on the main thread, where detach events and
            // Dart calls arrive, that block runs at once.
            onCameraStopped(it)
        }
    }

    /**
     * MAIN mode delivers on the main thread, so camera is read and set there, as in the channel
     * callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUsbAttach(event: UsbAttachEvent) = initializeCamera(event.intent)

    /**
     * The event's own contents aren't read; any detach drops the open camera.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUsbDetach(event: UsbDetachEvent) = closeCamera()

    fun setActive(active: Boolean) {
        isActive = active
    }

    /** Drops the camera's queued tasks and the commands still waiting here. */
    fun clearPendingCameraTasks() {
        // With no camera open only the local map is emptied.
        camera?.clearPendingTasks()
        // Commands dropped here are never run, so a thumbnail still awaited gets no reply, and its
        // timeout later finds nothing to remove.
        objectCache.clear()
    }

    /**
     * Order matters: tasks are cleared while camera is still set, the scope is cancelled so
     * timeouts and fetches stop, and messenger becomes null so any callback still arriving sends
     * nothing.
     */
    fun release() {
        clearPendingCameraTasks()
        scope.cancel()
        EventBus.getDefault().unregister(this)
        messenger?.setMethodCallHandler(null)
        messenger = null
        camera = null
    }

    /**
     * Requests to the camera are answered at once (CAMERA_OPT_SYNC_GET_STORAGE_IMAGE_HANDLES with
     * the handles); what the camera sends reaches Dart as calls under the CameraEventKeys.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Methods not listed get notImplemented; the ones in CAMERA_REQUESTS are answered with
        // CAMERA_ERROR while no camera is open.
        when (call.method) {
            CameraEventKeys.CAMERA_OPT_CLEAR_PENDING_TASKS -> clearPendingCameraTasks()
            // Takes the first attached USB device from a compatible vendor and answers true or
            // false from openCamera; the camera's own start is reported later as
            // CAMERA_SENDER_CONNECT or CAMERA_CONNECT_ERROR.
            CameraEventKeys.CAMERA_OPT_CONNECT_CAMERA -> return result.success(openCamera((activity.getSystemService(Context.USB_SERVICE) as UsbManager)
                .deviceList.values.firstOrNull { PtpConstants.isCompatibleVendor(it.vendorId) }))
            CameraEventKeys.CAMERA_OPT_SHUT_DOWN -> closeCamera()
            in CAMERA_REQUESTS -> return camera?.let { request(it, call, result) }
                ?: result.error(CameraEventKeys.CAMERA_ERROR, "no camera connected", null)
            else -> return result.notImplemented()
        }
        // Reached only by the clear and shut-down branches; every other branch returns after
        // answering.
        result.success(null)
    }

    private fun request(camera: Camera, call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments become 0, so a call without objectHandle or storageId asks about
        // handle or storage 0 rather than failing.
        val handle = call.argument<Int>("objectHandle") ?: 0
        val storageId = call.argument<Int>("storageId") ?: 0
        when (call.method) {
            // The storages are sent only once the final list arrives; the per-storage callbacks
            // are ignored.
            CameraEventKeys.CAMERA_OPT_GET_STORAGE_IMAGE_INFO -> camera.getStoragesInfo(object : Camera.StorageInfoListener {
                override fun onStorageFound(storageId: Int, storageDesc: String?, devicePath: String?) {}
                override fun onStorageFoundDone(storages: ArrayMap<Int, String>, devicePath: String?) {
                    // An empty list sends SDCARD_EMPTY, and the loop below then does nothing.
                    if (storages.isEmpty()) send(CameraEventKeys.CAMERA_SENDER_SDCARD_EMPTY, null)
                    // One IO coroutine per storage fetches its handles, so with two storages the
                    // two SDCARD_IMAGES messages may arrive in either order.
                    storages.forEach { (id, desc) ->
                        scope.launch { send(CameraEventKeys.CAMERA_SDCARD_IMAGES, mapOf("storageId" to id, "storageDesc" to desc, "objectHandles" to imageHandles(camera, id).toList())) }
                    }
                }
                override fun onImageHandlesReceived(storageId: Int, AlHandles: IntArray?, devicePath: String?) {}
                override fun onVideoHandlesReceived(storageId: Int, VlHandles: IntArray?, devicePath: String?) {}
            })
            CameraEventKeys.CAMERA_OPT_SYNC_GET_STORAGE_IMAGE_HANDLES -> {
                // Unlike the other requests, Dart's result waits for the handle list itself; the
                // launch starts on Main, and the early return keeps result from being answered
                // twice.
                scope.launch(Dispatchers.Main) { result.success(imageHandles(camera, storageId).toList()) }
                return
            }
            // The reply's objectHandle is the one requested, while storageId is the one the camera
            // reports.
            CameraEventKeys.CAMERA_OPT_GET_IMAGE_OBJECT_INFO -> camera.getObjectInfo(object : ImageCallbacks() {
                override fun onObjectInfoReceived(storageId: Int, objectInfo: ObjectInfo, devicePath: String?) = send(CameraEventKeys.CAMERA_IMAGE_OBJECT_INFO, mapOf(
                    "objectHandle" to handle, "storageId" to storageId, "fileName" to objectInfo.filename, "format" to objectInfo.objectFormat,
                    "size" to objectInfo.objectCompressedSize, "width" to objectInfo.imagePixWidth, "height" to objectInfo.imagePixHeight,
                    "captureDate" to objectInfo.captureDate))
            }, handle, false, false, null)
            CameraEventKeys.CAMERA_OPT_GET_THUMB -> getThumb(camera, handle)
            CameraEventKeys.CAMERA_OPT_GET_ORIGIN_IMAGE -> {
                // isThumb=true asks for the original plus its thumbnail and selects the channel
                // method the outcome is reported under.
                val senderMethod = if (call.argument<Boolean>("isThumb") == true) CameraEventKeys.CAMERA_IMAGE_DATA_ORIGIN_THUMB else CameraEventKeys.CAMERA_IMAGE_DATA_ORIGIN
                // The object info is fetched first because getOrigin needs its file name to choose
                // between a whole transfer and chunks, and its size to check the saved file.
                camera.getObjectInfo(object : ImageCallbacks() {
                    override fun onObjectInfoReceived(storageId: Int, objectInfo: ObjectInfo, devicePath: String?) =
                        getOrigin(camera, HasselbladRawChunkRequest(handle, call.argument("content"), senderMethod, objectInfo))
                }, handle, false, false, null)
            }
            // Ratings run in their own IO coroutine, so a failure there stays in that child
            // because of the SupervisorJob.
            CameraEventKeys.CAMERA_OPT_GET_ALL_RATING_INFO -> scope.launch {
                // getAllRatings receives the continuation and must either return the map directly
                // or return the suspension marker and resume the continuation later.
                val ratings = suspendCoroutineUninterceptedOrReturn<HashMap<Int, Int>> {
                    CameraExtensionsKt.getAllRatings(camera, storageId, CameraConstants.getSupportedImageFormats(), it)
                }
                send(CameraEventKeys.CAMERA_Canon_ALL_RATING, mapOf("storageId" to storageId, "ratings" to ratings))
            }
        }
        // Every branch but the synchronous handle fetch is acknowledged here at once; its data
        // follows as a separate channel call.
        result.success(null)
    }

    private suspend fun imageHandles(camera: Camera, storageId: Int): IntArray = suspendCoroutineUninterceptedOrReturn {
        // Same continuation contract as the ratings call: the handles, filtered by the supported
        // formats, come back as a direct return or through a later resume.
        CameraExtensionsKt.getImageHandles(camera, storageId, CameraConstants.getSupportedImageFormats(), it)
    }

    /** Saves the camera's thumbnail under basePath/thumb; Dart hears of it, or of its failure after 8 s. */
    private fun getThumb(camera: Camera, objectHandle: Int) {
        // The command is stored before the timeout and the request start, so whichever finishes
        // first finds it; remove() lets only one of them run it, giving Dart one message per
        // entry. A second request for the same handle replaces the stored command.
        getObjectCache()[objectHandle] = { success, path ->
            send(CameraEventKeys.CAMERA_IMAGE_DATA_THUMB, mapOf(CameraEventKeys.CODE_KEY to if (success) CameraEventKeys.RESULT_OK else CameraEventKeys.RESULT_FAILED,
                "objectHandle" to objectHandle, "saveThumbPath" to path))
        }
        // Waits THUMB_TIMEOUT_MS in the scope, then reports failure if the entry is still there.
        scope.launch { thumbTimeoutHandler(objectHandle) }
        camera.getThumbImage(object : ImageCallbacks() {
            override fun onThumbImageReceived(handle: Int, objectInfo: ObjectInfo, data: ByteBuffer, dataLength: Int, filePath: String?, fileName: String?) {
                // An empty path means no JPEG was found in the data, or a HEIF thumbnail didn't
                // decode, and is reported as failure.
                val path = saveThumb(getStorageName(objectInfo.storageId), objectInfo.filename, objectInfo.objectFormat, data, dataLength)
                // Keyed by the handle the camera reports; if the timeout has already removed it,
                // the late thumbnail is still saved but nothing is sent.
                getObjectCache().remove(handle)?.let { runCameraCommand(it, path.isNotEmpty(), path) }
            }
        }, objectHandle, null)
    }

    /**
     * Fetches an original, with its thumbnail when the request's senderMethod is
     * CAMERA_IMAGE_DATA_ORIGIN_THUMB; RAW files come in chunks, written as they arrive.
     */
    private fun getOrigin(camera: Camera, request: HasselbladRawChunkRequest) {
        val withThumb = request.senderMethod == CameraEventKeys.CAMERA_IMAGE_DATA_ORIGIN_THUMB
        // Each call picks a fresh free path, so two saves of the same file name don't overwrite
        // each other.
        fun newOrigin(info: ObjectInfo) = originPath(getStorageName(info.storageId), info.filename)
        val images = object : ImageCallbacks() {
            var thumb: ChunkThumbData? = null
            override fun onThumbImageReceived(handle: Int, objectInfo: ObjectInfo, data: ByteBuffer, dataLength: Int, filePath: String?, fileName: String?) {
                // Used only by the chunked path: when a thumbnail is asked for, it arrives here
                // separately and is picked up when the stream ends.
                thumb = ChunkThumbData(bytesOf(data, dataLength), dataLength, null)
            }
            // A whole original is written in one go inside reportOrigin, on the UI thread, with no
            // thumbnail.
            override fun onOriginImageReceived(handle: Int, objectInfo: ObjectInfo, data: ByteBuffer, dataLength: Int, devicePath: String?) =
                reportOrigin(request, objectInfo, null) { newOrigin(objectInfo).also { writeBuffer(it, data) } }
            // Both buffers arrive together; the thumbnail bytes are copied now, and the original
            // is written later when reportOrigin runs on the UI thread.
            override fun onOriginAndThumbImageReceived(handle: Int, objectInfo: ObjectInfo, data: ByteBuffer, dataLength: Int, thumbData: ByteBuffer, thumbDataLength: Int) =
                reportOrigin(request, objectInfo, ChunkThumbData(bytesOf(thumbData, thumbDataLength), thumbDataLength, null)) {
                    newOrigin(objectInfo).also { writeBuffer(it, data) }
                }
        }
        // The extension is the upper-cased text after the last dot, e.g. "a.b.jpg" gives "JPG" and
        // a name with no dot gives ""; only names in the raw list go through chunks.
        if (request.objectInfoHint!!.filename.substringAfterLast('.', "").uppercase() !in CameraConstants.getRawFileExtensions()) {
            if (withThumb) camera.getOriginImageAndThumbImage(images, request.objectHandle) else camera.getOriginImage(images, request.objectHandle, null)
            return
        }
        // Chunked transfer: the file is created at the start, appended to for each chunk and
        // reported at the end.
        val stream = object : Camera.StreamDataListener {
            var chunks: HasselbladRawChunkContext? = null
            override fun onStreamStart(handle: Int, objectInfo: ObjectInfo) {
                // createNewFile reserves the chosen path on disk, so another save of the same name
                // meanwhile moves on to name(1); the counters start at zero.
                chunks = HasselbladRawChunkContext(handle, objectInfo, newOrigin(objectInfo).also { File(it).createNewFile() },
                    request.content, request.senderMethod, 0, 0, 0)
            }
            override fun onStreamReceived(handle: Int, data: ByteBuffer, dataLength: Int) {
                // A chunk that comes before onStreamStart has nowhere to go and is dropped.
                val context = chunks ?: return
                val start = SystemClock.elapsedRealtime()
                // The file is reopened in append mode for each chunk and closed by use; a chunk
                // with no bytes writes nothing.
                FileOutputStream(context.rawPath, true).use { out -> bytesOf(data, dataLength)?.let { out.write(it) } }
                context.receivedLen += dataLength
                // These tallies appear only in the log line at stream end.
                context.chunkIndex++
                context.totalWriteCostMs += SystemClock.elapsedRealtime() - start
            }
            override fun onStreamEnd(handle: Int, objectInfo: ObjectInfo, bSucceed: Boolean, devicePath: String?) {
                Log.i(CameraConstants.CAMERA_CONTROL_TAG, "chunks end succeed=$bSucceed $chunks")
                // A failed stream reports "", so reportOrigin sends failure, while the partly
                // written file stays on disk; images.thumb is null unless the thumbnail variant
                // was used.
                reportOrigin(request, objectInfo, images.thumb) { chunks?.rawPath?.takeIf { bSucceed } ?: "" }
            }
        }
        // In the thumbnail variant the same images object receives the thumbnail while stream
        // receives the data.
        if (withThumb) camera.getImageAndThumbInChunks(stream, images, request.objectHandle) else camera.getImageInChunks(stream, request.objectHandle, null)
    }

    /**
     * Saves an original (save gives its path, "" when it failed), and its thumbnail when asked,
     * and reports them under the request's senderMethod.
     */
    private fun reportOrigin(request: HasselbladRawChunkRequest, info: ObjectInfo, thumb: ChunkThumbData?, save: () -> String) = getActivity().runOnUiThread {
        // Runs on the UI thread, so save() and the file writes inside it happen there too.
        val withThumb = request.senderMethod == CameraEventKeys.CAMERA_IMAGE_DATA_ORIGIN_THUMB
        try {
            val originPath = save()
            // The map starts as a failure map and is overwritten to OK with the real path; the
            // size check below decides whether it is actually sent.
            val originData = buildImageOriginMap(request.objectHandle).apply {
                put(CameraEventKeys.CODE_KEY, CameraEventKeys.RESULT_OK)
                put("saveOriginPath", originPath)
                put("fileName", info.filename)
                put("originSize", info.objectCompressedSize)
                put("format", info.objectFormat)
                // The request's content is sent back only when Dart supplied one.
                request.content?.let { put("content", it) }
            }
            // The saved file counts only if its length equals the camera's compressed size, e.g. a
            // 4,000,000-byte object written as 3,999,488 bytes is treated as missing.
            val originExist = Ref.BooleanRef().apply { element = originPath.isNotEmpty() && File(originPath).length() == info.objectCompressedSize.toLong() }
            if (!withThumb) {
                // Without a thumbnail, the OK map goes to CAMERA_IMAGE_DATA_ORIGIN; otherwise a
                // bare failure map with just code and handle goes there.
                if (originExist.element) originReporter(originData) else originExistReporter(request.objectHandle)
                return@runOnUiThread
            }
            // No thumbnail, an empty one, or data with no JPEG in it all give "", which fails the
            // pair check below.
            val thumbPath = thumb?.takeIf { it.hasThumb() }?.let {
                saveThumb(getStorageName(info.storageId), info.filename, info.objectFormat, ByteBuffer.wrap(it.thumbBytes!!), it.thumbLen)
            } ?: ""
            val thumbExist = Ref.BooleanRef().apply { element = thumbPath.isNotEmpty() }
            // With a thumbnail, both files must exist, or a failure map goes out under the literal
            // CAMERA_IMAGE_DATA_ORIGIN_THUMB.
            if (!originExist.element || !thumbExist.element) {
                return@runOnUiThread imageSaveFailReporter(request.objectHandle, originExist, thumbExist)
            }
            originData["saveThumbPath"] = thumbPath
            // The Ref wrappers only feed the log line; Dart gets originData carrying both paths.
            imageSuccessReporter(Ref.IntRef().apply { element = info.imagePixWidth }, Ref.IntRef().apply { element = info.imagePixHeight },
                Ref.IntRef(), Ref.ObjectRef<String>().apply { element = request.objectHandle.toString() }, info, originData)
        } catch (e: Throwable) {
            // Throwable also catches errors such as OutOfMemoryError from copying large buffers;
            // the reporter chosen matches the channel method the request expected.
            if (withThumb) imageErrorReporter(e, request.objectHandle) else originErrorReporter(e, request.objectHandle)
        }
    }

    /** Calls Dart on the main thread, where channel messages go. */
    private fun send(method: String, arguments: Any?) = activity.runOnUiThread { messenger?.invokeMethod(method, arguments) }

    /** An ImageListener that ignores what a request doesn't ask for. */
    private open class ImageCallbacks : Camera.ImageListener {
        /**
         * Empty defaults let each anonymous listener above override only the callbacks its request
         * produces.
         */
        override fun onObjectInfoReceived(storageId: Int, objectInfo: ObjectInfo, devicePath: String?) {}
        override fun onThumbImageReceived(handle: Int, objectInfo: ObjectInfo, data: ByteBuffer, dataLength: Int, filePath: String?, fileName: String?) {}
        override fun onOriginImageReceived(handle: Int, objectInfo: ObjectInfo, data: ByteBuffer, dataLength: Int, devicePath: String?) {}
        override fun onOriginAndThumbImageReceived(handle: Int, objectInfo: ObjectInfo, data: ByteBuffer, dataLength: Int, thumbData: ByteBuffer, thumbDataLength: Int) {}
    }

    override fun onCameraStarted(camera: Camera, deviceName: String?, productId: Int, vendorId: Int, connectMode: Camera.CameraConnectMode?) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onCameraStarted $deviceName vid=$vendorId pid=$productId mode=$connectMode")
        activity.runOnUiThread {
            // The camera the library reports replaces the one the factory returned, on the UI
            // thread where the channel also reads it.
            this.camera = camera
            // connectMode goes as its enum name, or null.
            messenger?.invokeMethod(CameraEventKeys.CAMERA_SENDER_CONNECT, mapOf(CameraEventKeys.CODE_KEY to CameraEventKeys.RESULT_OK,
                "deviceName" to deviceName, "productId" to productId, "vendorId" to vendorId, "connectMode" to connectMode?.name))
        }
    }

    override fun onCameraStartFailed(failedReason: Camera.ConnectFailedReason?, manufacture: String?, deviceName: String?, productId: Int, vendorId: Int, connectMode: Camera.CameraConnectMode?) {
        Log.w(CameraConstants.CAMERA_CONTROL_TAG, "onCameraStartFailed $failedReason $manufacture $deviceName vid=$vendorId pid=$productId")
        // Every field goes to Dart as given, nulls included.
        connectError(mapOf("reason" to failedReason?.name, "manufacture" to manufacture, "deviceName" to deviceName, "productId" to productId, "vendorId" to vendorId))
    }

    /** A start that failed, or no camera found: the camera is dropped and Dart told. */
    private fun connectError(details: Map<String, Any?>) = activity.runOnUiThread {
        // Clearing camera lets the next attach or connect call open a camera anew.
        camera = null
        // The failure code comes first and the entries of details are added after it;
        // onNoCameraFound sends only the code.
        messenger?.invokeMethod(CameraEventKeys.CAMERA_CONNECT_ERROR, mapOf(CameraEventKeys.CODE_KEY to CameraEventKeys.RESULT_FAILED) + details)
    }

    override fun onCameraStopped(camera: Camera) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onCameraStopped")
        activity.runOnUiThread {
            // Only the current camera is dropped, so a stop reported for an older instance leaves
            // a newer one in place.
            if (this.camera === camera) {
                this.camera = null
                // Dart gets a status change here rather than a connect error.
                messenger?.invokeMethod(CameraEventKeys.CAMERA_STATUS, mapOf("connected" to false))
            }
        }
    }

    override fun onNoCameraFound() {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onNoCameraFound")
        connectError(emptyMap())
    }

    /**
     * Denied requests are only logged; Dart isn't told.
     */
    override fun onRequestDenied(requestCode: Int, reasonCode: Int) {
        Log.w(CameraConstants.CAMERA_CONTROL_TAG, "onRequestDenied request=$requestCode reason=$reasonCode")
    }

    /**
     * Property callbacks are accepted and ignored.
     */
    override fun onPropertyReceived(propertyId: Camera.PropertyId?, value: Any?) {
    }

    override fun onPropertyDescReceived(cameraPropDesc: Camera.CameraPropDesc?) {
    }

    /** A shot taken with no card in the camera: the image and its EXIF (holding the thumbnail). */
    override fun onDataReceivedWithoutCard(name: String, chunkCount: Int, img: ByteBuffer, imgLen: Int, exif: ByteBuffer, exifLen: Int) {
        // The image and EXIF buffers are passed to the coroutine as they are; chunkCount is passed
        // on in the format position.
        scope.launch {
            onDataReceivedWithoutCardCoroutine(name, chunkCount, imgLen, exifLen, img, exif)
        }
    }

    /**
     * Only additions reach Dart; removals and content changes below are only logged.
     */
    override fun onObjectAdded(handle: Int, storageID: Int) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onObjectAdded handle=$handle storage=$storageID")
        send(CameraEventKeys.CAMERA_ON_OBJECT_ADD, mapOf("objectHandle" to handle, "storageId" to storageID))
    }

    override fun onObjectRemoved(handle: Int) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onObjectRemoved handle=$handle")
    }

    override fun onObjectContentChange(handle: Int) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onObjectContentChange handle=$handle")
    }

    /**
     * USB errors are only logged; camera stays set until a stop or detach.
     */
    override fun onUsbError(reason: String?, usbErrCode: Int) {
        Log.e(CameraConstants.CAMERA_CONTROL_TAG, "onUsbError $reason ($usbErrCode)")
    }

    fun getActivity(): Activity = activity

    /**
     * Returns the live map itself, so getThumb's callback and the timeout work on the same
     * entries.
     */
    fun getObjectCache(): MutableMap<Int, (Boolean, String) -> Unit> = objectCache

    /** Ends a pending command with its outcome and the path it produced ("" when none). */
    fun runCameraCommand(command: (Boolean, String) -> Unit, success: Boolean, path: String) {
        // Runs on the calling thread (the camera's callback thread or an IO worker); the commands
        // built in getThumb hop to the UI thread through send.
        command(success, path)
    }

    /** The folder name of a storage: its PTP storage id in hex (FFFFFFFF when there is no card). */
    fun getStorageName(storageId: Int): String = String.format("%08X", storageId)

    fun createDirectory(path: Path) {
        // createDirectories makes missing parents and does nothing when the folder already exists,
        // so every save can call it.
        Files.createDirectories(path)
    }

    /**
     * The path of fileName in dir, or, when that file exists, of "name(n).ext" with the first
     * free n counting up from index.
     */
    fun resolveFileName(dir: String, fileName: String, index: Int): String {
        // Index 0 keeps the name; otherwise the counter goes before the last dot, e.g. "IMG.2.JPG"
        // with 3 becomes "IMG.2(3).JPG", and "README" becomes "README(3)".
        val name = if (index == 0) fileName else {
            val dot = fileName.lastIndexOf('.')
            if (dot < 0) "$fileName($index)" else "${fileName.substring(0, dot)}($index)${fileName.substring(dot)}"
        }
        val file = File(dir, name)
        // Recursion tries index+1 until a name is free: with a.jpg and a(1).jpg present the result
        // is dir/a(2).jpg. The path is only checked, not created.
        return if (file.exists()) resolveFileName(dir, fileName, index + 1) else file.path
    }

    /** Writes the buffer's remaining bytes to path (the buffer's position is left as it was). */
    fun writeBuffer(path: String, buffer: ByteBuffer) {
        // FileOutputStream creates the file or truncates an existing one; use closes the channel
        // when writing ends or throws.
        FileOutputStream(path).channel.use { channel ->
            val data = buffer.duplicate()
            // Writing a duplicate leaves the caller's buffer position untouched; the loop repeats
            // because one channel write may take only part of the remaining bytes.
            while (data.hasRemaining()) {
                channel.write(data)
            }
        }
    }

    /** A HEIF image (.HIF/.HEIF/.HEIC): its thumbnail is a JPEG inside the HEIF data. */
    fun hasStorageHandle(format: Int, fileName: String): Boolean =
        fileName.substringAfterLast('.', "").uppercase() in HEIF_EXTENSIONS

    /** Not a JPEG file (RAW, or no extension): its thumbnail is named after it with .JPG. */
    fun isSameHandle(format: Int, fileName: String): Boolean =
        fileName.substringAfterLast('.', "").uppercase() !in JPEG_EXTENSIONS

    /** The JPEG embedded in HEIF data, or null. */
    fun readJpegB(buffer: ByteBuffer, length: Int): ByteArray? =
        HeifEmbeddedJpegExtractor.INSTANCE.extractJpeg(bytesOf(buffer, length))

    /** The data itself when it is a JPEG, else the first JPEG found in it (EXIF), or null. */
    fun readJpegC(buffer: ByteBuffer, length: Int): ByteArray? {
        // bytesOf gives null for an empty buffer or a length of 0, and the method then returns
        // null.
        val bytes = bytesOf(buffer, length) ?: return null
        // FF D8 is the JPEG start-of-image marker, so data that already is a JPEG is used whole.
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
            return bytes
        }
        // Otherwise the data is scanned and the first JPEG found is taken; finding none gives
        // null.
        return HeifEmbeddedJpegExtractor.INSTANCE.scanForJpegs(bytes).firstOrNull()
    }

    /** Writes the image to path when it decodes; false (and nothing written) when it doesn't. */
    fun verifyImageData(bytes: ByteArray, path: String): Boolean {
        // inJustDecodeBounds reads only the header, so no bitmap is allocated; on data that
        // doesn't decode, the dimensions stay non-positive and the check below fails.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false
        }
        // Only bytes that passed the header check reach the disk.
        File(path).writeBytes(bytes)
        return true
    }

    /**
     * The base failure map: code RESULT_FAILED and objectHandle.
     */
    fun buildImageSaveFailMap(objectHandle: Int): MutableMap<String, Any> =
        mutableMapOf(CameraEventKeys.CODE_KEY to CameraEventKeys.RESULT_FAILED, "objectHandle" to objectHandle)

    /**
     * Adds an empty saveOriginPath; reportOrigin overwrites both code and path on success.
     */
    fun buildImageOriginMap(objectHandle: Int): MutableMap<String, Any> =
        buildImageSaveFailMap(objectHandle).apply { put("saveOriginPath", "") }

    /**
     * Adds an empty saveThumbPath as well; the error reporters use this fuller map for
     * OutOfMemoryError.
     */
    fun buildImageOriginThumbMap(objectHandle: Int): MutableMap<String, Any> =
        buildImageOriginMap(objectHandle).apply { put("saveThumbPath", "") }

    private fun bytesOf(buffer: ByteBuffer, length: Int): ByteArray? {
        // Reading from a duplicate leaves the caller's buffer position as it was.
        val data = buffer.duplicate()
        // Copies at most length bytes and never past the limit: with 100 remaining, length 120
        // copies 100 and length 80 copies 80.
        val count = minOf(length, data.remaining())
        // A length of zero or less, or an empty buffer, gives null instead of an empty array.
        if (count <= 0) {
            return null
        }
        return ByteArray(count).also { data.get(it) }
    }

    companion object {
        /** The channel's name isn't in the sources; named like the app's other camera channels. */
        const val CHANNEL = "com.cyvaza.cheese.camera.ptp"
        /**
         * The requests that need an open camera; onMethodCall answers them with CAMERA_ERROR when
         * there is none.
         */
        private val CAMERA_REQUESTS = setOf(CameraEventKeys.CAMERA_OPT_GET_STORAGE_IMAGE_INFO, CameraEventKeys.CAMERA_OPT_SYNC_GET_STORAGE_IMAGE_HANDLES,
            CameraEventKeys.CAMERA_OPT_GET_IMAGE_OBJECT_INFO, CameraEventKeys.CAMERA_OPT_GET_THUMB, CameraEventKeys.CAMERA_OPT_GET_ORIGIN_IMAGE,
            CameraEventKeys.CAMERA_OPT_GET_ALL_RATING_INFO)
        /**
         * Matched against the upper-cased extension, so "x.heic" counts as HEIF and "x.jpeg" as
         * JPEG.
         */
        private val HEIF_EXTENSIONS = setOf("HIF", "HEIF", "HEIC")
        private val JPEG_EXTENSIONS = setOf("JPG", "JPEG")
    }

    /**
     * @param fileName         文件名称
     * @param format           文件格式
     * @param imageLen         数据长度
     * @param thumbLen         数据长度
     * @param imageBuffer      图片ByteBuffer
     * @param thumbBuffer      缩略图ByteBuffer
     */
    private suspend fun onDataReceivedWithoutCardCoroutine(
        fileName: String,
        format: Int,
        imageLen: Int,
        thumbLen: Int,
        imageBuffer: ByteBuffer,
        thumbBuffer: ByteBuffer
    ) {
        Log.i(
            "CameraControl",
            "onDataReceivedWithoutCard: fileName $fileName, format $format, imageLen: $imageLen, thumbLen: $thumbLen"
        )
        // The save itself runs on the main thread; the coroutine started on IO suspends until it
        // finishes.
        withContext(Dispatchers.Main) {
            saveImageWithoutCardTask(
                fileName,
                format,
                imageLen,
                thumbLen,
                imageBuffer,
                thumbBuffer
            )
        }
    }

    /**
     * 无卡拍摄时保存原图与缩略图，并在UI线程回调结果
     */

    private fun saveImageWithoutCardTask(
        fileName: String,
        format: Int,
        imageLen: Int,
        thumbLen: Int,
        imageBuffer: ByteBuffer,
        thumbBuffer: ByteBuffer
    ) {
        // 原图
        val storageName = getStorageName(-1)
        // getStorageName(-1) gives FFFFFFFF, so shots taken without a card share one folder under
        // both origin and thumb.
        val originPath = originPath(storageName, fileName)
        // The whole remaining image buffer is written; imageLen goes to Dart as given.
        writeBuffer(originPath, imageBuffer)
        Log.i("CameraControl", "无卡拍摄保存图片结果 - originPath - $originPath")
        // 缩略图
        val thumbPath = saveThumb(storageName, fileName, format, thumbBuffer, thumbLen)
        // Already on the main thread, so runOnUiThread runs the report at once; a thumbnail that
        // couldn't be saved arrives as an empty saveThumbPath while code is still 0.
        getActivity().runOnUiThread {
            notifyDataReceivedWithoutCard(
                originPath,
                thumbPath,
                imageLen,
                thumbLen,
                fileName,
                format,
                this
            )
        }
    }

    /** A free path for fileName in basePath/origin/<storageName>. */
    private fun originPath(storageName: String, fileName: String): String {
        val originPathName =
            Paths.get(basePath, "origin", storageName)

        // Creates basePath/origin/<storageName> when it is missing; the returned free path is not
        // created as a file.
        createDirectory(originPathName)

        return resolveFileName(originPathName.toString(), fileName,0)
    }

    /** Saves the JPEG found in the thumbnail data under basePath/thumb/<storageName>: its path, or "" when none. */
    private fun saveThumb(storageName: String, fileName: String, format: Int, thumbBuffer: ByteBuffer, thumbLen: Int): String {
        // Stays "" when no JPEG is found or a HEIF thumbnail fails to decode.
        var thumbPath = ""
        // HEIF data is searched for its embedded JPEG; any other data is used whole when it starts
        // as a JPEG, and searched otherwise.
        val thumbBytes: ByteArray? = if (hasStorageHandle(format, fileName)) {
            readJpegB(thumbBuffer, thumbLen)
        } else {
            readJpegC(thumbBuffer, thumbLen)
        }
        thumbBytes?.let {
            val thumbPathName =
                Paths.get(basePath, "thumb", storageName)
            createDirectory(thumbPathName)
            // HEIF and non-JPEG files get their base name with .JPG, e.g. "DSC1.HIF" becomes
            // "DSC1.JPG", and a name without a dot gets .JPG added to the whole name; JPEG files
            // keep their own name.
            if (hasStorageHandle(format, fileName) || isSameHandle(format, fileName)) {
                val newFileName = fileName.substringBeforeLast('.')
                thumbPath = resolveFileName(thumbPathName.toString(), "$newFileName.JPG",0)
            } else {
                thumbPath = resolveFileName(thumbPathName.toString(), fileName,0)

            }
            // Only HEIF extracts are decoded as a check before writing; other bytes are written
            // without one.
            if (hasStorageHandle(format, fileName)) {
                val verifyImageData = verifyImageData(thumbBytes, thumbPath)
                if (!verifyImageData) {
                    // The resolved path is given up, since nothing was written to it.
                    thumbPath = ""
                }
            } else {
                // Creates the file at the resolved path, or truncates it if it exists.
                FileOutputStream(File(thumbPath)).use {
                    it.write(thumbBytes) // 写入字节数据
                }
            }
        }
        return thumbPath
    }
    private fun notifyDataReceivedWithoutCard(
        originPath: String,
        thumbPath: String,
        imageLen: Int,
        thumbLen: Int,
        fileName: String,
        format: Int,
        cameraControl: CameraControl
    ) {
        // Uses the given control's messenger, so after release nothing is sent; the code is the
        // literal 0.
        cameraControl.messenger?.invokeMethod(
            "CAMERA_ON_DATA_RECEIVED_WITHOUT_CARD",
            mutableMapOf(
                "code" to 0,
                "saveOriginPath" to originPath,
                "saveThumbPath" to thumbPath,
                "originSize" to imageLen,
                "thumbSize" to thumbLen,
                "fileName" to fileName,
                "format" to format
            )
        )
    }

    /**
     * 协程超时处理
     * @param objectHandle  图片handle
     */
    private suspend fun thumbTimeoutHandler(
        objectHandle: Int
    ) {
        // delay is cancellable, so scope.cancel in release ends the wait without a report.
        delay(CameraConstants.THUMB_TIMEOUT_MS)
            // remove succeeds only when the thumbnail hasn't answered first; the command then
            // reports failure with an empty path.
            getObjectCache().remove(objectHandle)?.let {
                warnWithTag("CameraControl", "HEIF PTP GetThumb timeout objectHandle: $objectHandle")
                runCameraCommand(it, false, "")
            }
    }

    /**
     * 上报图片保存失败
     * @param objectHandle  图片handle
     */
    private fun imageSaveFailReporter(
        objectHandle: Int,
        imageSuccess: Ref.BooleanRef,
        thumbSuccess: Ref.BooleanRef
    ) {
        // The two flags only feed the log; Dart gets code and handle with no paths.
        val buildImageSaveFailMap = buildImageSaveFailMap(objectHandle)
        Log.i("CameraControl", "buildImageSaveFailMap 回调结果 - originExist=${imageSuccess.element} thumbExist=${thumbSuccess.element}")
        messenger?.invokeMethod("CAMERA_IMAGE_DATA_ORIGIN_THUMB", buildImageSaveFailMap)
    }

    /**
     * 上报图片信息
     * @param imageWidth    图片宽度
     * @param imageHeight   图片高度
     * @param contValue     错误码
     * @param objectHandle  拍摄数据
     * @param objectInfo    图片信息
     */
    private fun imageSuccessReporter(
        imageWidth: Ref.IntRef,
        imageHeight: Ref.IntRef,
        contValue: Ref.IntRef,
        objectHandle: Ref.ObjectRef<String>,
        objectInfo: ObjectInfo,
        originData: MutableMap<String, Any>
    ) {
        Log.i("CameraControl", "IMAGE_CODE_SUCCESS 回调结果 - width - ${imageWidth.element} height - ${imageHeight.element} errorCode - ${contValue.element} captureData - ${objectHandle.element} size - ${objectInfo.objectCompressedSize}")
        messenger?.invokeMethod("CAMERA_IMAGE_DATA_ORIGIN_THUMB", originData)
    }

    /**
     * 上报图片数据异常
     * @param e             异常信息
     * @param objectHandle  图片handle
     */
    private fun imageErrorReporter(
        e: Throwable,
        objectHandle: Int
    ) {
        // OutOfMemoryError gets the fuller map with both paths empty; any other error gets the map
        // holding only an empty saveOriginPath.
        val map = when (e) {
            is OutOfMemoryError -> buildImageOriginThumbMap(objectHandle)
            else -> buildImageOriginMap(objectHandle)
        }
        // A throwable without a message adds no error key.
        e.message?.let {
            map["error"] = it
        }
        messenger?.invokeMethod("CAMERA_IMAGE_DATA_ORIGIN_THUMB", map)
    }

    /**
     * 上报原图异常
     * @param objectHandle  图片handle
     */
    private fun originExistReporter(
        objectHandle: Int
    ) {
        // Sent when the original is missing or its size doesn't match the camera's.
        val map = buildImageSaveFailMap(objectHandle)
        messenger?.invokeMethod("CAMERA_IMAGE_DATA_ORIGIN", map)
    }

    /**
     * 上报原图数据
     * @param originData  图片数据
     */
    private fun originReporter(
        originData: MutableMap<String, Any>
    ) {
        messenger?.invokeMethod("CAMERA_IMAGE_DATA_ORIGIN", originData)
    }

    /**
     * 上报原图异常
     * @param objectHandle  图片handle
     */
    private fun originErrorReporter(
        e: Throwable,
        objectHandle: Int
    ) {
        // Here any other error sends just code and handle, with no path keys.
        val map = when (e) {
            is OutOfMemoryError -> buildImageOriginThumbMap(objectHandle)
            else -> buildImageSaveFailMap(objectHandle)
        }
        e.message?.let {
            map["error"] = it
        }
        messenger?.invokeMethod("CAMERA_IMAGE_DATA_ORIGIN", map)
    }
}
