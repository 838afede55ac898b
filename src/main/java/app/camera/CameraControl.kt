package app.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

import com.ixribex.cameraptp.ptp.Camera
import com.ixribex.cameraptp.ptp.PtpConstants
import com.ixribex.cameraptp.ptp.model.ObjectInfo

import app.logging.AppEnvironment.warnWithTag

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

    /**
     * Opens the PTP camera library on a USB device, reporting to the given listener. The library
     * isn't part of this build, so by default no camera opens; a test hands in a fake Camera here.
     */
    var cameraFactory: (Context, UsbDevice, Camera.CameraListener) -> Camera? = { _, device, _ ->
        Log.w(CameraConstants.CAMERA_CONTROL_TAG, "no PTP camera library to open ${device.deviceName}")
        null
    }

    var camera: Camera? = null
        private set

    /** True while the activity is started (MainActivity's onStart/onStop). */
    var isActive = false
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Pending camera commands by object handle, run with (success, path) when they end. */
    private val objectCache: MutableMap<Int, (Boolean, String) -> Unit> = ConcurrentHashMap()

    init {
        messenger?.setMethodCallHandler(this)
    }

    /**
     * Takes the USB device from the attach intent and, for a camera maker's device, opens it
     * through [cameraFactory].
     */
    fun initializeCamera(intent: Intent) {
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        if (device == null || !PtpConstants.isCompatibleVendor(device.vendorId)) {
            Log.i(CameraConstants.CAMERA_CONTROL_TAG, "initializeCamera: no PTP device in $intent")
            return
        }
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "initializeCamera: ${device.deviceName} vid=${device.vendorId} pid=${device.productId}")
        cameraFactory(activity, device, this)?.let { camera = it }
    }

    fun setActive(active: Boolean) {
        isActive = active
    }

    /** Drops the camera's queued tasks and the commands still waiting here. */
    fun clearPendingCameraTasks() {
        camera?.clearPendingTasks()
        objectCache.clear()
    }

    fun release() {
        clearPendingCameraTasks()
        scope.cancel()
        messenger?.setMethodCallHandler(null)
        messenger = null
        camera = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            CameraEventKeys.CAMERA_OPT_CLEAR_PENDING_TASKS -> {
                clearPendingCameraTasks()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onCameraStarted(camera: Camera, deviceName: String?, productId: Int, vendorId: Int, connectMode: Camera.CameraConnectMode?) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onCameraStarted $deviceName vid=$vendorId pid=$productId mode=$connectMode")
        this.camera = camera
    }

    override fun onCameraStartFailed(failedReason: Camera.ConnectFailedReason?, manufacture: String?, deviceName: String?, productId: Int, vendorId: Int, connectMode: Camera.CameraConnectMode?) {
        Log.w(CameraConstants.CAMERA_CONTROL_TAG, "onCameraStartFailed $failedReason $manufacture $deviceName vid=$vendorId pid=$productId")
    }

    override fun onCameraStopped(camera: Camera) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onCameraStopped")
        if (this.camera === camera) {
            this.camera = null
        }
    }

    override fun onNoCameraFound() {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onNoCameraFound")
    }

    override fun onRequestDenied(requestCode: Int, reasonCode: Int) {
        Log.w(CameraConstants.CAMERA_CONTROL_TAG, "onRequestDenied request=$requestCode reason=$reasonCode")
    }

    override fun onPropertyReceived(propertyId: Camera.PropertyId?, value: Any?) {
    }

    override fun onPropertyDescReceived(cameraPropDesc: Camera.CameraPropDesc?) {
    }

    /** A shot taken with no card in the camera: the image and its EXIF (holding the thumbnail). */
    override fun onDataReceivedWithoutCard(name: String, chunkCount: Int, img: ByteBuffer, imgLen: Int, exif: ByteBuffer, exifLen: Int) {
        scope.launch {
            onDataReceivedWithoutCardCoroutine(name, chunkCount, imgLen, exifLen, img, exif)
        }
    }

    override fun onObjectAdded(handle: Int, storageID: Int) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onObjectAdded handle=$handle storage=$storageID")
    }

    override fun onObjectRemoved(handle: Int) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onObjectRemoved handle=$handle")
    }

    override fun onObjectContentChange(handle: Int) {
        Log.i(CameraConstants.CAMERA_CONTROL_TAG, "onObjectContentChange handle=$handle")
    }

    override fun onUsbError(reason: String?, usbErrCode: Int) {
        Log.e(CameraConstants.CAMERA_CONTROL_TAG, "onUsbError $reason ($usbErrCode)")
    }

    fun getActivity(): Activity = activity

    fun getObjectCache(): MutableMap<Int, (Boolean, String) -> Unit> = objectCache

    /** Ends a pending command with its outcome and the path it produced ("" when none). */
    fun runCameraCommand(command: (Boolean, String) -> Unit, success: Boolean, path: String) {
        command(success, path)
    }

    /** The folder name of a storage: its PTP storage id in hex (FFFFFFFF when there is no card). */
    fun getStorageName(storageId: Int): String = String.format("%08X", storageId)

    fun createDirectory(path: Path) {
        Files.createDirectories(path)
    }

    /**
     * The path of fileName in dir, or, when that file exists, of "name(n).ext" with the first
     * free n counting up from index.
     */
    fun resolveFileName(dir: String, fileName: String, index: Int): String {
        val name = if (index == 0) fileName else {
            val dot = fileName.lastIndexOf('.')
            if (dot < 0) "$fileName($index)" else "${fileName.substring(0, dot)}($index)${fileName.substring(dot)}"
        }
        val file = File(dir, name)
        return if (file.exists()) resolveFileName(dir, fileName, index + 1) else file.path
    }

    /** Writes the buffer's remaining bytes to path (the buffer's position is left as it was). */
    fun writeBuffer(path: String, buffer: ByteBuffer) {
        FileOutputStream(path).channel.use { channel ->
            val data = buffer.duplicate()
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
        val bytes = bytesOf(buffer, length) ?: return null
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
            return bytes
        }
        return HeifEmbeddedJpegExtractor.INSTANCE.scanForJpegs(bytes).firstOrNull()
    }

    /** Writes the image to path when it decodes; false (and nothing written) when it doesn't. */
    fun verifyImageData(bytes: ByteArray, path: String): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false
        }
        File(path).writeBytes(bytes)
        return true
    }

    fun buildImageSaveFailMap(objectHandle: Int): MutableMap<String, Any> =
        mutableMapOf(CameraEventKeys.CODE_KEY to CameraEventKeys.RESULT_FAILED, "objectHandle" to objectHandle)

    fun buildImageOriginMap(objectHandle: Int): MutableMap<String, Any> =
        buildImageSaveFailMap(objectHandle).apply { put("saveOriginPath", "") }

    fun buildImageOriginThumbMap(objectHandle: Int): MutableMap<String, Any> =
        buildImageOriginMap(objectHandle).apply { put("saveThumbPath", "") }

    private fun bytesOf(buffer: ByteBuffer, length: Int): ByteArray? {
        val data = buffer.duplicate()
        val count = minOf(length, data.remaining())
        if (count <= 0) {
            return null
        }
        return ByteArray(count).also { data.get(it) }
    }

    companion object {
        /** The channel's name isn't in the sources; named like the app's other camera channels. */
        const val CHANNEL = "com.cyvaza.cheese.camera.ptp"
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
        // The save and its callback run inside withContext(Dispatchers.Main), so this coroutine
        // resumes only after the save task returns.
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
        val originPathName =
            Paths.get(basePath, "origin", storageName)

        createDirectory(originPathName)

        val originPath =
            resolveFileName(originPathName.toString(), fileName,0)
        writeBuffer(originPath, imageBuffer)
        Log.i("CameraControl", "无卡拍摄保存图片结果 - originPath - $originPath")
        // 缩略图
        var thumbPath = ""
        val thumbBytes: ByteArray? = if (hasStorageHandle(format, fileName)) {
            readJpegB(thumbBuffer, thumbLen)
        } else {
            readJpegC(thumbBuffer, thumbLen)
        }
        // A null thumbnail skips this block, leaving thumbPath as "". The original is still
        // reported.
        thumbBytes?.let {
            // Thumbnails use the same storageName subfolder as the originals, under "thumb"
            // instead of "origin".
            val thumbPathName =
                Paths.get(basePath, "thumb", storageName)
            createDirectory(thumbPathName)
            // The thumbnail takes the original name with its last extension replaced by .JPG. For
            // example, "IMG_01.CR3" becomes "IMG_01.JPG", and a name with no dot, "IMG_01",
            // becomes "IMG_01.JPG".
            if (hasStorageHandle(format, fileName) || isSameHandle(format, fileName)) {
                val newFileName = fileName.substringBeforeLast('.')
                thumbPath = resolveFileName(thumbPathName.toString(), "$newFileName.JPG",0)
            } else {
                thumbPath = resolveFileName(thumbPathName.toString(), fileName,0)

            }
            // With a storage handle, the result of verifyImageData decides the outcome. On false,
            // thumbPath is cleared so the callback reports an empty path.
            if (hasStorageHandle(format, fileName)) {
                val verifyImageData = verifyImageData(thumbBytes, thumbPath)
                if (!verifyImageData) {
                    thumbPath = ""
                }
            } else {
                // Any failure to open or write here throws out of this method, and the UI-thread
                // callback below is never posted.
                FileOutputStream(File(thumbPath)).use {
                    it.write(thumbBytes) // 写入字节数据
                }
            }
        }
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
    private fun notifyDataReceivedWithoutCard(
        originPath: String,
        thumbPath: String,
        imageLen: Int,
        thumbLen: Int,
        fileName: String,
        format: Int,
        cameraControl: CameraControl
    ) {
        // The code is always 0, even when thumbPath is empty. With a null messenger nothing is
        // sent.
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
        // Waits 8000 ms, then acts only if the handle is still in the object cache. If something
        // else already removed it, remove returns null and nothing runs.
        delay(8000)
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
        val buildImageSaveFailMap = buildImageSaveFailMap(objectHandle)
        // The two flags are only logged. The map sent is built from objectHandle alone.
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
        // An OutOfMemoryError reports the origin-and-thumb map, and every other error reports the
        // origin map.
        val map = when (e) {
            is OutOfMemoryError -> buildImageOriginThumbMap(objectHandle)
            else -> buildImageOriginMap(objectHandle)
        }
        // A null message leaves the map without an "error" key.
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
        // An OutOfMemoryError uses the origin-and-thumb map, and other errors use the save-fail
        // map.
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
