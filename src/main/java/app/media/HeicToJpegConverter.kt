/*
 * Decodes an image with ImageDecoder and writes it as a quality-100 JPEG, with an optional
 * scaled-down JPEG thumbnail, then reports true or false to a Flutter method-channel result. run
 * holds the shared SystemServicePlugin.mutex around the whole convert call, so it never overlaps
 * other code that locks the same mutex. Any exception or out-of-memory error becomes false, and
 * the result is sent on the main dispatcher. convert writes each output to its own temp file,
 * copies selected EXIF tags onto the main JPEG, and then moves the files over their destinations.
 * Its finally block frees bitmaps, deletes leftover temp files and removes the main image if a
 * requested thumbnail was not moved.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

internal class HeicToJpegConverter(
    private val sourcePath: String,
    private val targetPath: String,
    private val thumbnailPath: String?,
    private val thumbnailMaxSize: Int,
    private val result: MethodChannel.Result
) {
    suspend fun run() {
        val success = try {
            SystemServicePlugin.mutex.withLock { convert() }
        } catch (e: OutOfMemoryError) {
            Log.e("MainActivity", "convertHEICToJpeg out of memory", e)
            false
        } catch (e: Exception) {
            Log.e("MainActivity", "convertHEICToJpeg error", e)
            false
        }
        // The reply is always sent on the main dispatcher, even after a failure, because Flutter
        // expects method-channel results there.
        withContext(Dispatchers.Main) {
            ConvertResultSender(result, success).send()
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun convert(): Boolean {
        // success becomes true only once the main image has been moved into place. The finally
        // block uses it with thumbnailMoved to decide whether to delete target.
        var success = false
        var thumbnailMoved = false
        var bitmap: Bitmap? = null
        var thumbnail: Bitmap? = null
        var tempFile: File? = null
        var thumbnailTemp: File? = null
        var target: File? = null
        try {
            val source = File(sourcePath)
            target = File(targetPath)
            // Output goes to a separate file and reaches targetPath only after it is complete, so
            // a failed write leaves no partial JPEG there.
            tempFile = TempFiles.tempFileFor(target)
            bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(source))
            val compressed = FileOutputStream(tempFile).use {
                // compress can return false without throwing. Nothing is then moved, and convert
                // returns false.
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            }
            if (compressed) {
                if (thumbnailPath != null) {
                    // A zero or negative limit would give scaleDown non-positive sizes. The
                    // IOException thrown here ends up in run, which reports false.
                    if (thumbnailMaxSize <= 0) {
                        throw IOException("HEIC thumbnail max length must be greater than zero")
                    }
                    val thumbFile = File(thumbnailPath)
                    thumbnailTemp = TempFiles.tempFileFor(thumbFile)
                    thumbnail = scaleDown(bitmap, thumbnailMaxSize)
                    val thumbnailCompressed = FileOutputStream(thumbnailTemp).use { stream ->
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
                    }
                    if (!thumbnailCompressed) {
                        // Returning here still runs finally, which deletes both temp files. target
                        // is untouched because nothing has been moved yet.
                        return false
                    }
                }
                val exifIn = ExifInterface(sourcePath)
                val exifOut = ExifInterface(tempFile.absolutePath)
                for (name in EXIF_TAGS) {
                    val value = exifIn.getAttribute(name)
                    if (value != null) exifOut.setAttribute(name, value)
                }
                // Orientation is not among the copied tags. It is set to normal, so viewers show
                // the pixels as written.
                exifOut.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                exifOut.saveAttributes()
                Files.move(
                    tempFile.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
                success = true
                // The thumbnail is moved after the main image. If this move throws, finally
                // deletes target and run reports false.
                if (thumbnailTemp != null && thumbnailPath != null) {
                    Files.move(
                        thumbnailTemp.toPath(),
                        File(thumbnailPath).toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                    thumbnailMoved = true
                }
            }
        } finally {
            bitmap?.recycle()
            thumbnail?.let {
                // scaleDown may return the same bitmap, which was already recycled above.
                if (it !== bitmap) {
                    it.recycle()
                }
            }
            // After a successful move the temp path no longer exists, so these deletes only clear
            // files left behind by a failure.
            tempFile?.delete()
            thumbnailTemp?.delete()
            // A converted image without its requested thumbnail is not kept.
            if (thumbnailPath != null && success && !thumbnailMoved) {
                target?.delete()
            }
        }
        return success
    }

    /**
     * Fits the longer side to maxSize and keeps the aspect ratio, with the shorter side at least 1
     * pixel. For example, 4000x3000 with maxSize 400 gives 400x300, and 4000x5 gives 400x1 because
     * 5*400/4000 truncates to 0. The Long math avoids Int overflow.
     */
    private fun scaleDown(bitmap: Bitmap, maxSize: Int): Bitmap {
        if (bitmap.width <= maxSize && bitmap.height <= maxSize) return bitmap
        return if (bitmap.width >= bitmap.height) {
            val h = maxOf((bitmap.height.toLong() * maxSize / bitmap.width).toInt(), 1)
            Bitmap.createScaledBitmap(bitmap, maxSize, h, true)
        } else {
            val w = maxOf((bitmap.width.toLong() * maxSize / bitmap.height).toInt(), 1)
            Bitmap.createScaledBitmap(bitmap, w, maxSize, true)
        }
    }

    companion object {
        private const val JPEG_QUALITY = 100

        /**
         * Each tag is copied only when the source has a value for it, so missing tags are skipped.
         */
        private val EXIF_TAGS = listOf(
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_SHUTTER_SPEED_VALUE,
            ExifInterface.TAG_BRIGHTNESS_VALUE,
            ExifInterface.TAG_CONTRAST,
            ExifInterface.TAG_SATURATION,
            ExifInterface.TAG_SHARPNESS
        )
    }
}
