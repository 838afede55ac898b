package app.camera

import android.util.Log

import com.ixribex.cameraptp.ptp.model.ObjectInfo

import app.logging.warnWithTag

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.file.Paths

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CameraControl{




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
        cameraControl.messenger?.c(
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
        messenger?.c("CAMERA_IMAGE_DATA_ORIGIN_THUMB", buildImageSaveFailMap)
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
        messenger?.c("CAMERA_IMAGE_DATA_ORIGIN_THUMB", originData)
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
        messenger?.c("CAMERA_IMAGE_DATA_ORIGIN_THUMB", map)
    }

    /**
     * 上报原图异常
     * @param objectHandle  图片handle
     */
    private fun originExistReporter(
        objectHandle: Int
    ) {
        val map = buildImageSaveFailMap(objectHandle)
        messenger?.c("CAMERA_IMAGE_DATA_ORIGIN", map)
    }

    /**
     * 上报原图数据
     * @param originData  图片数据
     */
    private fun originReporter(
        originData: MutableMap<String, Any>
    ) {
        messenger?.c("CAMERA_IMAGE_DATA_ORIGIN", originData)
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
        messenger?.c("CAMERA_IMAGE_DATA_ORIGIN", map)
    }
}
