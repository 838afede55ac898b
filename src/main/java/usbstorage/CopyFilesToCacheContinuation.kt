/*
 * Copies a batch of files from a USB device into a cache directory on the IO dispatcher and
 * returns a summary map of what was copied. Each path takes one of three routes. A content URI is
 * streamed with copyStreamToFile. An unreadable plain path is retried through the storage helper's
 * SAF document URI when scoped storage is active and the volume is accessible. A readable path is
 * validated and copied with copyFileWithProgress. Every step is reported through onProgress as a
 * map from buildFileInfo with status copying, completed, error or cancelled, and uniqueOutputFile
 * keeps output names distinct within one batch.
 */
@file:JvmName("CopyFilesToCacheContinuation")

package usbstorage

import android.net.Uri

import com.ixribex.usb_storage_picker.DeviceDisconnectedException
import com.ixribex.usb_storage_picker.FileCorruptedException

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Per-file failures are reported and skipped, so the result lists only files that finished. A
 * device disconnect or coroutine cancellation detected between files aborts the whole batch by
 * throwing instead. The current device id is set for the batch and cleared in the finally block on
 * every exit. Each result entry's originalPath comes from resolveAliasFor with traceIdAliasByPath,
 * while progress maps carry the raw path.
 */
suspend fun FileOperationManager.copyFilesToCache(filePaths: List<String>, deviceId: String, targetDirectory: String?, traceIdAliasByPath: Map<String, Any?>, onProgress: (Map<String, Any?>) -> Unit): Map<String, Any?> = withContext(Dispatchers.IO) {
        resetDisconnectedFor()
        setCurrentDeviceId(deviceId)
        // The mkdirs result is not checked in either branch, so a directory that already exists is
        // simply reused.
        val targetDir = if (targetDirectory != null) {
            // Use the provided target directory
            File(targetDirectory).apply { mkdirs() }
        } else {
            // Fallback: use a session directory under the cache dir
            val sessionId = System.currentTimeMillis()
            // Named from the current epoch milliseconds, so two batches started in the same
            // millisecond without a target directory would share one session directory.
            val sessionDir = File(getCacheDir(), "session_$sessionId")
            sessionDir.apply { mkdirs() }
        }

        // Holds one summary map per successfully copied file, in input order; failed or skipped
        // files never get an entry.
        val copiedFiles = mutableListOf<Map<String, Any?>>()
        // Output names handed out so far in this batch, shared by every uniqueOutputFile call so
        // that two sources with the same display name do not overwrite each other.
        val usedNames = mutableSetOf<String>()
        // Running byte total for the result and the finish log: bytes actually written for URI
        // copies, source length for direct copies.
        var totalSize = 0L
        // Start time for the batch elapsed time and speed written by the batch.finish log.
        val copyStartMs = nowMs()
        logCopyPerfFor("batch.start deviceId=$deviceId fileCount=${filePaths.size} targetDirectory=${targetDir.absolutePath}")

        try {
            for ((index, filePath) in filePaths.withIndex()) {
                // This 1-based position is used only in the file.error log line; the progress maps
                // compute index + 1 inline.
                val fileIndex = index + 1
                val fileStartMs = nowMs()

                // Check disconnect before each file
                if (isDeviceDisconnected()) {
                    // The file about to be copied is reported as cancelled before the exception
                    // leaves the loop; files already copied stay in the target directory but no
                    // result map is returned.
                    onProgress(buildFileInfo(
                        originalPath = filePath,
                        name = resolveDisplayName(filePath),
                        status = "cancelled",
                        error = "Device disconnected",
                        index = index + 1,
                        total = filePaths.size
                    ))
                    // Thrown outside the per-file try, so it is not turned into an error report;
                    // it skips the batch.finish log and reaches the caller after the finally block
                    // clears the device id.
                    throw DeviceDisconnectedException("USB device disconnected during copy operation")
                }

                // Cancellation is checked here once per file, before any work on that file starts,
                // and like the disconnect throw it ends the batch without a result.
                if (!currentCoroutineContext().isActive) {
                    throw CancellationException("Copy operation cancelled")
                }

                // If resolveDisplayName throws, the name falls back to the text after the last
                // slash, e.g. /mnt/usb/DCIM/a.jpg gives a.jpg; a path with no slash is used whole.
                val displayName = try {
                    resolveDisplayName(filePath)
                } catch (e: Exception) {
                    filePath.substringAfterLast('/')
                }

                // Anything thrown from here to the end of this file's handling, including
                // exceptions from validateFile other than FileCorruptedException, lands in the
                // catch below and the loop moves on to the next path.
                try {
                    // Check if filePath is content:// URI or regular file path
                    if (filePath.startsWith("content://")) {
                        // Content URI -> Copy to targetDir/displayName
                        val outputFile = uniqueOutputFile(targetDir, displayName, usedNames)
                        val uri = Uri.parse(filePath)
                        // The queried size is used as total_size and as the final progress value;
                        // the entry size and the batch total count the bytes actually written.
                        val fileBytes = queryFileSize(uri)

                        onProgress(buildFileInfo(
                            originalPath = filePath,
                            name = displayName,
                            status = "copying",
                            index = index + 1,
                            total = filePaths.size,
                            total_size = fileBytes
                        ))

                        copyStreamToFile(uri, outputFile, fileBytes) { copiedBytes ->
                            onProgress(buildFileInfo(
                                originalPath = filePath,
                                name = displayName,
                                status = "copying",
                                index = index + 1,
                                total = filePaths.size,
                                progress = copiedBytes,
                                total_size = fileBytes
                            ))
                        }

                        val writtenBytes = outputFile.length()
                        totalSize += writtenBytes
                        copiedFiles.add(
                            mapOf(
                                "originalPath" to resolveAliasFor(filePath, traceIdAliasByPath),
                                "cachePath" to outputFile.absolutePath,
                                "name" to displayName,
                                "size" to writtenBytes,
                                "mimeType" to guessMimeTypeFor(displayName)
                            )
                        )
                        onProgress(buildFileInfo(
                            originalPath = filePath,
                            name = displayName,
                            status = "completed",
                            index = index + 1,
                            total = filePaths.size,
                            progress = fileBytes,
                            total_size = fileBytes,
                            cachePath = outputFile.absolutePath,
                            size = fileBytes,
                            mimeType = guessMimeTypeFor(displayName)
                        ))
                    } else {
                        // Regular file path -> Copy to targetDir/displayName
                        val sourceFile = File(filePath)

                        // A missing or unreadable path is not an error yet: with scoped storage on
                        // and volume access for this path, the file is copied through its SAF
                        // document URI instead; otherwise it is reported as not found.
                        if (!sourceFile.exists() || !sourceFile.canRead()) {
                            // When the direct path is not readable, try the SAF URI
                            if (provideStorageHelper().isScopedStorage && provideStorageHelper().hasVolumeAccess(filePath)) {
                                val safUri = provideStorageHelper().getDocumentUri(filePath)
                                // With no document URI the file is reported with
                                // ERROR_FILE_NOT_FOUND and skipped before any output name is
                                // reserved.
                                if (safUri == null) {
                                    onProgress(buildFileInfo(
                                        originalPath = filePath,
                                        name = displayName,
                                        status = "error",
                                        error = "Cannot get SAF URI for path",
                                        errorCode = FileErrorMapper.ERROR_FILE_NOT_FOUND,
                                        index = index + 1,
                                        total = filePaths.size
                                    ))
                                    continue
                                }
                                // Copy using SAF URI instead of direct file path
                                val outputFile = uniqueOutputFile(targetDir, displayName, usedNames)
                                // From here the SAF copy mirrors the content URI branch, with the
                                // same split between queried and written sizes, but the progress
                                // maps still carry the plain filePath, not the URI.
                                val uri = Uri.parse(safUri)
                                val fileBytes = queryFileSize(uri)

                                onProgress(buildFileInfo(
                                    originalPath = filePath,
                                    name = displayName,
                                    status = "copying",
                                    index = index + 1,
                                    total = filePaths.size,
                                    total_size = fileBytes
                                ))

                                copyStreamToFile(uri, outputFile, fileBytes) { copiedBytes ->
                                    onProgress(buildFileInfo(
                                        originalPath = filePath,
                                        name = displayName,
                                        status = "copying",
                                        index = index + 1,
                                        total = filePaths.size,
                                        progress = copiedBytes,
                                        total_size = fileBytes
                                    ))
                                }

                                val writtenBytes = outputFile.length()
                                totalSize += writtenBytes
                                copiedFiles.add(
                                    mapOf(
                                        "originalPath" to resolveAliasFor(filePath, traceIdAliasByPath),
                                        "cachePath" to outputFile.absolutePath,
                                        "name" to displayName,
                                        "size" to writtenBytes,
                                        "mimeType" to guessMimeTypeFor(displayName)
                                    )
                                )
                                onProgress(buildFileInfo(
                                    originalPath = filePath,
                                    name = displayName,
                                    status = "completed",
                                    index = index + 1,
                                    total = filePaths.size,
                                    progress = fileBytes,
                                    total_size = fileBytes,
                                    cachePath = outputFile.absolutePath,
                                    size = fileBytes,
                                    mimeType = guessMimeTypeFor(displayName)
                                ))
                                // Needed so that a successful SAF copy neither falls through to
                                // the not-found report below nor reaches the direct copy code.
                                continue
                            }

                            // Reached when scoped storage is off or the helper reports no access
                            // for this path's volume.
                            onProgress(buildFileInfo(
                                originalPath = filePath,
                                name = displayName,
                                status = "error",
                                error = "File not found or not readable",
                                errorCode = FileErrorMapper.ERROR_FILE_NOT_FOUND,
                                index = index + 1,
                                total = filePaths.size
                            ))
                            continue
                        }

                        // Validate file before copying
                        try {
                            // Runs only for paths that exist and are readable; a
                            // FileCorruptedException becomes an ERROR_READ report and the file is
                            // skipped.
                            validateFile(sourceFile)
                        } catch (e: FileCorruptedException) {
                            onProgress(buildFileInfo(
                                originalPath = filePath,
                                name = displayName,
                                status = "error",
                                error = "File is corrupted or unreadable",
                                errorCode = FileErrorMapper.ERROR_READ,
                                index = index + 1,
                                total = filePaths.size
                            ))
                            continue
                        }

                        // The name is reserved only after validation passes, so a rejected file
                        // does not push later files with the same name to a _n suffix.
                        val outputFile = uniqueOutputFile(targetDir, displayName, usedNames)
                        // The length is read before copying and used for progress, the result
                        // entry and totalSize; the written file is not measured in this branch.
                        val fileBytes = sourceFile.length()

                        onProgress(buildFileInfo(
                            originalPath = filePath,
                            name = displayName,
                            status = "copying",
                            index = index + 1,
                            total = filePaths.size,
                            total_size = fileBytes
                        ))

                        copyFileWithProgress(sourceFile, outputFile) { copiedBytes ->
                            onProgress(buildFileInfo(
                                originalPath = filePath,
                                name = displayName,
                                status = "copying",
                                index = index + 1,
                                total = filePaths.size,
                                progress = copiedBytes,
                                total_size = fileBytes
                            ))
                        }

                        totalSize += fileBytes
                        copiedFiles.add(
                            mapOf(
                                "originalPath" to resolveAliasFor(filePath, traceIdAliasByPath),
                                "cachePath" to outputFile.absolutePath,
                                "name" to displayName,
                                "size" to fileBytes,
                                "mimeType" to guessMimeTypeFor(displayName)
                            )
                        )
                        onProgress(buildFileInfo(
                            originalPath = filePath,
                            name = displayName,
                            status = "completed",
                            index = index + 1,
                            total = filePaths.size,
                            progress = fileBytes,
                            total_size = fileBytes,
                            cachePath = outputFile.absolutePath,
                            size = fileBytes,
                            mimeType = guessMimeTypeFor(displayName)
                        ))
                    }
                } catch (e: Exception) {
                    // Catches failures from any route; the report carries the exception message
                    // but no errorCode, unlike the specific errors above. A failure in the middle
                    // of a copy may leave a partial output file, and its name stays reserved in
                    // usedNames.
                    logCopyPerfFor(
                        "file.error index=$fileIndex/${filePaths.size} fileName=$displayName " +
                            "elapsedMs=${nowMs() - fileStartMs} error=${e.message}"
                    )
                    // Track error but continue with other files
                    onProgress(buildFileInfo(
                        originalPath = filePath,
                        name = displayName,
                        status = "error",
                        error = e.message,
                        index = index + 1,
                        total = filePaths.size
                    ))
                }
            }
            // Elapsed time of the whole batch; formatSpeed turns totalSize and this duration into
            // the speed text for the log.
            val copyElapsedMs = nowMs() - copyStartMs
            logCopyPerfFor(
                "batch.finish deviceId=$deviceId requested=${filePaths.size} copied=${copiedFiles.size} " +
                    "totalSize=$totalSize elapsedMs=$copyElapsedMs " +
                    "speed=${formatSpeed(totalSize, copyElapsedMs)}"
            )

            // deviceName is always the fixed text External Storage, and timestamp is the finish
            // time formatted by formatIsoTime.
            return@withContext mapOf(
                "files" to copiedFiles,
                "deviceId" to deviceId,
                "deviceName" to "External Storage",
                "timestamp" to formatIsoTime(System.currentTimeMillis()),
                "totalSize" to totalSize
            )
        } finally {
            // Runs on normal return and on the disconnect or cancellation throws, so the device id
            // never outlives the batch.
            setCurrentDeviceId(null)
        }
    }

/**
 * One progress report of a running copy, for FileScanLambda: [copiedBytes] of [fileBytes] of the
 * file at [index] (1-based) of [filePaths].
 */
fun sendCopyProgressRelay(onProgress: (Map<String, Any?>) -> Unit, owner: FileOperationManager, filePath: String, displayName: String, index: Int, filePaths: List<*>, fileBytes: Long, copiedBytes: Long?): Any? {
    // A null copiedBytes is reported as 0; index is passed through unchanged, so callers must
    // supply it already 1-based.
    onProgress(owner.buildFileInfo(
        originalPath = filePath,
        name = displayName,
        status = "copying",
        index = index,
        total = filePaths.size,
        progress = copiedBytes ?: 0L,
        total_size = fileBytes
    ))
    // The return value carries no data; it is Unit typed as Any?.
    return Unit
}

/**
 * Returns a File in dir whose name no earlier call in this batch has taken, and records that name
 * in used. On a clash _n is inserted before the last extension with n counting up, e.g. photo.jpg,
 * photo_1.jpg, photo_2.jpg, and archive.tar.gz gives archive.tar_1.gz. Files already in dir from
 * earlier runs are not checked.
 */
private fun uniqueOutputFile(dir: File, name: String, used: MutableSet<String>): File {
    var candidate = name
    var n = 1
    while (!used.add(candidate)) {
        val ext = if ('.' in name) ".${name.substringAfterLast('.')}" else ""
        // substringBeforeLast returns the whole name when there is no dot, which pairs with the
        // empty ext to give e.g. readme_1.
        candidate = "${name.substringBeforeLast('.')}_$n$ext"
        n++
    }
    return File(dir, candidate)
}
