/*
 * Lists directories on device storage and turns each entry into a metadata map with size, dates,
 * MIME type, EXIF capture date, display dimensions and an MD5 fingerprint. It also copies files or
 * content URIs into an app cache directory while reporting per-file progress events, and tracks
 * stream coroutine jobs so they can be cancelled. Listing goes through listFilesSafely, which
 * merges an NIO listing for large removable-volume directories, then buildFileInfo, which calls
 * extractExifInfo and computeFingerprint. When direct access fails, listing falls back to
 * SafStorageAccess. The @Volatile currentDeviceId and deviceDetached fields are shared between
 * handleDeviceDetached and the copy loops. copyFilesToCache resets the detach flag on entry, so a
 * detach only aborts a copy that is already running.
 */
package fileops

import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import com.ixribex.usb_storage_picker.DeviceDisconnectedException
import com.ixribex.usb_storage_picker.FileCorruptedException
import com.ixribex.usb_storage_picker.FileNotFoundException
import com.ixribex.usb_storage_picker.SafPermissionRequiredException
import com.ixribex.usb_storage_picker.UnsupportedFileSystemException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class FileOperationManager(private val context: Context) {
    /**
     * Tries plain File access first. Recursive mode emits one single-entry list per matched file,
     * and non-recursive mode emits batches of up to 50 maps. The SAF source is used only when the
     * direct root listing did not succeed.
     */
    private fun listDirectoryStream(path: String, arguments: Map<String, Any?>): Flow<List<Map<String, Any?>>> =
        flow {
            val dir = File(path)
            var directAccessSucceeded = false

            if (dir.exists() && dir.isDirectory) {
                // Reads the recursion flag, maxDepth and skipExifExtraction used below from the
                // same arguments map that the SAF options are built from.
                val filter = FileFilter.fromMap(arguments)
                val directScanStats = DirectScanTraceStats()
                if (filter.isRecursive) {
                    // This probe counts a visit in the trace, and scanFilesFlow counts the root
                    // again when it lists it, so directoriesVisited includes the root twice in
                    // recursive mode.
                    val rootEntries = listFilesSafely(
                        directory = dir,
                        context = "listDirectoryStream recursive root probe",
                        trace = directScanStats,
                        countVisit = true
                    )
                    if (rootEntries != null) {
                        rootEntries.map { it.name }.sorted().joinToString(", ")
                        // If the root cannot be listed, the scan below still runs but emits
                        // nothing, because its own root listing returns null. The flag then stays
                        // false and control reaches the SAF fallback.
                        directAccessSucceeded = true
                    }
                    // 递归扫描：每个选中的文件单独输出。
                    scanFilesFlow(
                        root = dir,
                        filter = filter,
                        depthLimit = filter.maxDepth,
                        trace = directScanStats
                    ).collect { batch ->
                        batch.forEach { selectedFile ->
                            emit(listOf(buildFileInfo(selectedFile, filter.skipExifExtraction)))
                        }
                    }
                } else {
                    // 单层列举：过滤后按每批 50 个条目输出。
                    val rootEntries = listFilesSafely(
                        directory = dir,
                        context = "listDirectoryStream non-recursive root probe",
                        trace = directScanStats
                    )?.toList()
                    if (rootEntries != null) {
                        directAccessSucceeded = true
                        // The same filter is applied to directories and files alike; only accepted
                        // entries are counted as matched and emitted.
                        val selections = rootEntries.filter(filter::accepts)
                        directScanStats.apply {
                            discoveredEntryCount += rootEntries.size
                            matchedEntryCount += selections.size

                            // For example, 120 selections give batches of 50, 50 and 20. A batch
                            // is skipped silently rather than emitted once the collecting
                            // coroutine is no longer active.
                            selections.chunked(50).forEach { chunk ->
                                if (currentCoroutineContext().isActive) {
                                    emittedBatchCount += 1
                                    emittedFileCount += chunk.size
                                    emit(chunk.map { buildFileInfo(it, filter.skipExifExtraction) })
                                }
                            }
                        }
                        // Ends the flow after a successful single-level listing, so the SAF
                        // fallback below is reached only when the directory is missing, is not a
                        // directory, or could not be listed.
                        return@flow
                    }
                }
            }

            // 无法直接访问目录时改走 SAF。
            if (!directAccessSucceeded) {
                // Reading accessor here creates the SafStorageAccess instance on first use.
                if (accessor.needsSaf) {
                    if (!accessor.hasSafPermission(path)) {
                        PhotoPickerLog.instance.logWarning(
                            "FileOperationManager",
                            "listDirectoryStream fallback SAF permission missing: path=$path"
                        )
                        // The path is passed along with the exception so the caller knows which
                        // location needs a grant.
                        throw SafPermissionRequiredException(
                            "SAF permission required for path: $path",
                            path
                        )
                    }
                    // Batches from the SAF stream are forwarded unchanged, using options parsed
                    // from the same arguments.
                    accessor.openSafStream(
                        path = path,
                        options = SafStorageAccess.Options.fromMap(arguments)
                    ).collect { emit(it) }
                } else {
                    // Without SAF, the flow completes without emitting anything; the caller
                    // receives no batches and no error.
                    PhotoPickerLog.instance.logWarning(
                        "FileOperationManager",
                        "listDirectoryStream no data source available: path=$path, " +
                            "directAccessSucceeded=$directAccessSucceeded, needsSaf=${accessor.needsSaf}"
                    )
                }
            }
        }

    /**
     * Sorts with keys that differ from sortEntries: "modifiedAt" compares a String value, and
     * "size" must be a Long or it counts as 0. A final stable pass moves directories ahead of
     * files without disturbing the order inside each group.
     */
    private fun sortFiles(files: List<Map<String, Any?>>, arguments: Map<String, Any?>): List<Map<String, Any?>> {
        val sortBy = arguments["sortBy"] as? String ?: "name"
        val sortOrder = arguments["sortOrder"] as? String ?: "asc"

        val comparator = when (sortBy) {
            "size" -> compareBy<Map<String, Any?>> { (it["size"] as? Long) ?: 0L }
            "modifiedAt" -> compareBy<Map<String, Any?>> { (it["modifiedAt"] as? String) ?: "" }
            else -> compareBy<Map<String, Any?>> { (it["name"] as? String)?.lowercase() ?: "" }
        }

        // Descending reverses the whole comparator, while the directory-first pass below is not
        // reversed. For example, names [b.txt, dirA, a.txt] ascending become a.txt, b.txt, dira,
        // and then dirA, a.txt, b.txt.
        val sorted = if (sortOrder == "desc") files.sortedWith(comparator.reversed()) else files.sortedWith(comparator)
        // 目录排在文件前面；稳定排序保留上面的次序。
        return sorted.sortedWith(compareBy { if (it["isDirectory"] as? Boolean == true) 0 else 1 })
    }

    companion object {
        /**
         * Number of matched files buffered by scanFilesFlow before it emits a batch.
         */
        const val DEFAULT_BATCH_SIZE = 50
        const val BUFFER_SIZE = 8192
        const val CACHE_DIR_NAME = "usb_storage_cache"
        const val SCAN_DEPTH_LIMIT = 2
        /**
         * In reportExtensionCounts, directories deeper than level 2 are tallied only when they
         * hold at least this many entries.
         */
        const val SMALL_DIRECTORY_LIMIT = 200
        /**
         * A listFiles result of at least this many entries on a non-emulated /storage volume
         * triggers the NIO listing merge.
         */
        const val LARGE_DIRECTORY_LIMIT = 2000

        /**
         * FLAG_OK and FLAG_NONE share the value 0, so the "flag" field of a file info map carries
         * the same number for a clean read and for an unclassified EXIF failure.
         */
        const val FLAG_OK: Int = 0
        const val FLAG_UNSUPPORTED: Int = 1
        const val FLAG_CORRUPT: Int = 2
        const val FLAG_NONE: Int = 0

        const val LOG_TAG = "FileOperationManager"
        /**
         * Matched against lowercased directory names, so every entry here must stay lowercase; the
         * dollar sign is escaped to keep the literal name.
         */
        val EXCLUDED_DIRECTORY_NAMES = setOf(
            "android",
            ".android_secure",
            ".thumbnails",
            ".trash",
            "lost.dir",
            "system volume information",
            "\$recycle.bin",
        )

        val SUPPORTED_FILE_SYSTEMS = setOf(
            "vfat", "exfat", "ntfs", "ext2", "ext3", "ext4", "f2fs", "sdcardfs", "fuse"
        )
    }

    /**
     * Set by copyFilesToCache for the duration of a copy and cleared in its finally block and in
     * deleteCacheFile; handleDeviceDetached compares against it.
     */
    @Volatile
    private var currentDeviceId: String? = null

    /**
     * The copy loops check this after every buffer read, so setting it stops a running copy at the
     * next buffer. copyFilesToCache clears it on entry.
     */
    @Volatile
    private var deviceDetached: Boolean = false

    /**
     * Maps streamId to its coroutine Job; each entry is removed when the job completes or is
     * cancelled through this class.
     */
    private val streamJobs = ConcurrentHashMap<String, Job>()
    /**
     * Holds a device id only for streams registered with a non-blank one, which lets
     * cancelStreamsForDevice find them.
     */
    private val streamDeviceIds = ConcurrentHashMap<String, String>()
    /**
     * cancelActiveJob cancels and clears it; deleteCacheFile clears it without cancelling.
     */
    private var activeScanJob: Job? = null
    /**
     * lazy defers construction of SafStorageAccess until accessor is first read.
     */
    private val accessorLazy = lazy { SafStorageAccess(context) }
    private val accessor: SafStorageAccess get() = accessorLazy.value

    fun getSafStorageAccess(): SafStorageAccess = accessor

    /**
     * Acts if the device is the one being copied from or if any stream is registered at all. It
     * then cancels every stream, not only those tied to this device, and sets the flag that aborts
     * copies.
     */
    fun handleDeviceDetached(deviceId: String) {
        if (currentDeviceId == deviceId || hasActiveStreams(deviceId)) {
            deviceDetached = true
            cancelActiveJob()
            cancelAllStreams()
        }
    }

    private fun clearDisconnectedFlag() {
        deviceDetached = false
    }

    /**
     * Any registered stream makes this true, whatever deviceId is passed.
     */
    fun hasActiveStreams(@Suppress("UNUSED_PARAMETER") deviceId: String) = streamJobs.isNotEmpty()

    fun cancelActiveJob() {
        activeScanJob?.cancel()
        activeScanJob = null
    }

    /**
     * Cancels a snapshot of the jobs, because completion handlers may remove map entries
     * concurrently. Both maps are then cleared so no stale id survives.
     */
    fun cancelAllStreams() {
        val jobs = streamJobs.values.toList()
        jobs.forEach { job ->
            job.cancel()
        }
        streamJobs.clear()
        streamDeviceIds.clear()
    }

    /**
     * Removing the entry before cancelling means the job's completion handler finds nothing to
     * remove.
     */
    fun cancelStream(streamId: String) {
        val job = streamJobs.remove(streamId)
        streamDeviceIds.remove(streamId)
        job?.cancel()
    }

    /**
     * A job registered under an existing id first cancels the previous job. A null or blank
     * deviceId drops any old device mapping, so cancelStreamsForDevice will not match this stream.
     */
    fun registerStreamJob(streamId: String, job: Job, deviceId: String? = null) {
        streamJobs[streamId]?.cancel()
        streamJobs[streamId] = job
        if (!deviceId.isNullOrBlank()) {
            streamDeviceIds[streamId] = deviceId
        } else {
            streamDeviceIds.remove(streamId)
        }
        job.invokeOnCompletion {
            // The two-argument remove drops the entries only while the id still maps to this job.
            // A job replaced by a later registration under the same id therefore cannot evict its
            // successor.
            if (streamJobs.remove(streamId, job)) {
                streamDeviceIds.remove(streamId)
            }
        }
    }

    /**
     * A blank id cancels nothing. filterValues copies the matching entries before any
     * cancellation, and streams registered without a device id are never matched.
     */
    fun cancelStreamsForDevice(deviceId: String) {
        if (deviceId.isBlank()) return

        val matchingStreamIds = streamDeviceIds
            .filterValues { it == deviceId }
            .keys
            .toList()

        matchingStreamIds.forEach { streamId ->
            streamJobs.remove(streamId)?.cancel()
            streamDeviceIds.remove(streamId)
        }
    }

    /**
     * Orders by lowercased name, then size, then modifiedDate. Reading values as Number accepts
     * both Int and Long. For example, "A.jpg" and "a.jpg" tie on name, and the smaller file comes
     * first.
     */
    private class NameComparator : Comparator<Map<String, Any?>> {
        override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
            var r = ((a["name"] as? String)?.lowercase() ?: "")
                .compareTo((b["name"] as? String)?.lowercase() ?: "")
            if (r != 0) return r
            r = ((a["size"] as? Number)?.toLong() ?: 0L)
                .compareTo((b["size"] as? Number)?.toLong() ?: 0L)
            if (r != 0) return r
            return ((a["modifiedDate"] as? Number)?.toLong() ?: 0L)
                .compareTo((b["modifiedDate"] as? Number)?.toLong() ?: 0L)
        }
    }

    /**
     * Orders by size, then breaks ties with the lowercased name; a missing or non-numeric size
     * counts as 0.
     */
    private class SizeComparator : Comparator<Map<String, Any?>> {
        override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
            val r = ((a["size"] as? Number)?.toLong() ?: 0L)
                .compareTo((b["size"] as? Number)?.toLong() ?: 0L)
            if (r != 0) return r
            return ((a["name"] as? String)?.lowercase() ?: "")
                .compareTo((b["name"] as? String)?.lowercase() ?: "")
        }
    }

    /**
     * Puts directories before files and then orders by lowercased name; an entry without a Boolean
     * isDirectory counts as a file. When reversed for descending order, directories come last.
     */
    private class DirectoryFirstComparator : Comparator<Map<String, Any?>> {
        override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
            val adir = a["isDirectory"] as? Boolean ?: false
            val bdir = b["isDirectory"] as? Boolean ?: false
            if (adir != bdir) return if (adir) -1 else 1
            return ((a["name"] as? String)?.lowercase() ?: "")
                .compareTo((b["name"] as? String)?.lowercase() ?: "")
        }
    }

    /**
     * Orders by the numeric modifiedDate that buildFileInfo stores, with the lowercased name as
     * the tie-breaker.
     */
    private class ModifiedAtComparator : Comparator<Map<String, Any?>> {
        override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
            val r = ((a["modifiedDate"] as? Number)?.toLong() ?: 0L)
                .compareTo((b["modifiedDate"] as? Number)?.toLong() ?: 0L)
            if (r != 0) return r
            return ((a["name"] as? String)?.lowercase() ?: "")
                .compareTo((b["name"] as? String)?.lowercase() ?: "")
        }
    }

    /**
     * Sorts file info maps by the given field; an unknown field returns the list unchanged.
     *
     * @param entries  file info maps (from buildFileInfo())
     * @param sortBy   one of: name, size, type, captureDate, modifiedAt
     * @param ascending sort direction
     */
    private fun sortEntries(
        entries: List<Map<String, Any?>>,
        sortBy: String,
        ascending: Boolean,
    ): List<Map<String, Any?>> {
        // "captureDate" compares strings in the EXIF layout "yyyy:MM:dd HH:mm:ss", which sort
        // lexicographically in time order. An entry without a capture date uses its modifiedDate
        // formatted the same way in local time. A non-Long modifiedDate becomes 0, the epoch.
        val comparator: Comparator<Map<String, Any?>> = when (sortBy) {
            "name" -> NameComparator()

            "size" -> SizeComparator()

            "type" -> DirectoryFirstComparator()

            "captureDate" -> Comparator { a, b ->
                val ca = (a["captureDate"] as? String).takeIf { !it.isNullOrEmpty() }
                    ?: formatExifTimestamp((a["modifiedDate"] as? Long) ?: 0L)
                val cb = (b["captureDate"] as? String).takeIf { !it.isNullOrEmpty() }
                    ?: formatExifTimestamp((b["modifiedDate"] as? Long) ?: 0L)
                ca.compareTo(cb)
            }

            "modifiedAt" -> ModifiedAtComparator()

            else -> return entries
        }
        // reversed() also flips the tie-breakers, so descending name order sorts equal names by
        // size from largest to smallest.
        return if (ascending) entries.sortedWith(comparator)
        else entries.sortedWith(comparator.reversed())
    }

    /**
     * Walks [root] up to [depthLimit] levels deep and emits the files accepted by [filter] in batches.
     */
    private fun scanFilesFlow(
        root: File,
        filter: FileFilter,
        depthLimit: Int,
        trace: DirectScanTraceStats? = null,
    ): Flow<List<File>> = flow {
        // A single buffer is shared by every level of recursion, so one batch can mix files from
        // different directories; it is copied on emit and then cleared.
        val buffer = ArrayList<File>(DEFAULT_BATCH_SIZE)

        // Depth-first and pre-order: a matched directory is buffered before any of its contents.
        suspend fun collect(directory: File, depth: Int) {
            // A cancelled coroutine stops the walk at the next directory or child instead of
            // throwing here.
            if (!currentCoroutineContext().isActive) return

            // The visit is counted here, so the listFilesSafely call below passes countVisit =
            // false to avoid counting it twice.
            trace?.directoriesVisited = (trace?.directoriesVisited ?: 0) + 1
            val children = listFilesSafely(
                directory,
                "scanFilesFlow.collectEntries depth=$depth",
                trace,
                countVisit = false,
            ) ?: return
            // Called for every listed directory, before its children are examined.
            reportExtensionCounts(directory, depth, children, filter)

            for (child in children) {
                if (!currentCoroutineContext().isActive) return

                val isDirectory = child.isDirectory
                // Matching decides only whether the child is emitted; whether a directory is
                // descended into is decided separately below, so a rejected directory is still
                // scanned.
                val matched = filter.accepts(child)
                trace?.discoveredEntryCount = (trace?.discoveredEntryCount ?: 0) + 1
                // Per-name tallies are kept only for the root's direct children.
                if (depth == 0) {
                    trace?.recordTopLevelEntry(child.name, matched = matched)
                }

                if (matched) {
                    buffer.add(child)
                    trace?.matchedEntryCount = (trace?.matchedEntryCount ?: 0) + 1
                    // On the 50th match the buffer is emitted as a copy and cleared, and the walk
                    // continues filling the buffer again.
                    if (buffer.size >= DEFAULT_BATCH_SIZE) {
                        trace?.emittedBatchCount = (trace?.emittedBatchCount ?: 0) + 1
                        trace?.emittedFileCount = (trace?.emittedFileCount ?: 0) + buffer.size
                        emit(ArrayList(buffer))
                        buffer.clear()
                    }
                }

                // With depthLimit 2, the root is listed at depth 0, its subdirectories at 1 and
                // theirs at 2. Directories found at depth 2 are not entered, so entries up to
                // three levels below the root are seen.
                val shouldRecurse = when {
                    !isDirectory -> false
                    // An excluded directory that matched the filter has already been buffered;
                    // exclusion only stops descent into it.
                    EXCLUDED_DIRECTORY_NAMES.contains(child.name.lowercase()) -> {
                        trace?.excludedDirectoryCount = (trace?.excludedDirectoryCount ?: 0) + 1
                        false
                    }
                    depth >= depthLimit -> {
                        trace?.maxDepthSkippedDirectoryCount = (trace?.maxDepthSkippedDirectoryCount ?: 0) + 1
                        false
                    }
                    else -> true
                }

                if (shouldRecurse) {
                    collect(child, depth + 1)
                }
            }
        }

        // Flushes the final partial batch; for example, 120 matches end with a batch of 20.
        collect(root, 0)
        if (buffer.isNotEmpty()) {
            trace?.emittedBatchCount = (trace?.emittedBatchCount ?: 0) + 1
            trace?.emittedFileCount = (trace?.emittedFileCount ?: 0) + buffer.size
            emit(ArrayList(buffer))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Deletes the whole cache directory, or only its entries older than [olderThanMillis] when given.
     */
    suspend fun clearCache(olderThanMillis: Long?) {
        // The thumbnail cache is cleared even when the file cache directory does not exist.
        withContext(Dispatchers.IO) {
            ThumbnailProvider.clear()
            val cache = getCacheDirectory()
            // getCacheDirectory creates the directory, so this returns early only if that creation
            // failed.
            if (!cache.exists()) return@withContext

            // A null threshold deletes everything and recreates an empty directory. Otherwise only
            // top-level entries are tested, each by its own lastModified, and an old entry is
            // removed with all its contents.
            if (olderThanMillis == null) {
                cache.deleteRecursively()
                cache.mkdirs()
            } else {
                cache.listFiles()?.forEach { file ->
                    if (file.lastModified() < olderThanMillis) {
                        file.deleteRecursively()
                    }
                }
            }
        }
    }

    /**
     * Deletes [file] if it exists and resets the scan and device state.
     */
    fun deleteCacheFile(file: File?) {
        // Deletion errors are ignored, and the scan and device state below is reset whether or not
        // the delete succeeded.
        try {
            if (file != null && file.exists()) {
                file.deleteRecursively()
            }
        } catch (_: Exception) {
        }
        activeScanJob = null
        currentDeviceId = null
        deviceDetached = false
    }

    private fun resolveDisplayName(path: String): String {
        return when {
            // For content URIs the display name comes from the provider. A null cursor or an empty
            // result falls back to the last path segment, but an exception from the query
            // propagates to the caller.
            path.startsWith("content://") -> {
                val uri = Uri.parse(path)
                val cursor: Cursor? = context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )
                cursor?.use {
                    if (it.moveToFirst()) it.getString(0)
                    else null
                } ?: path.substringAfterLast('/')
            }
            else -> File(path).name
        }
    }

    /**
     * Returns 0 when the provider returns no cursor or no row, so callers see 0 as an unknown
     * size.
     */
    private fun getContentSize(uri: Uri): Long {
        val cursor: Cursor? = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null,
        )
        cursor?.use { return if (it.moveToFirst()) it.getLong(0) else 0L }
        return 0L
    }

    private fun getMimeType(fileName: String): String {
        return mimeTypeFromUrl(fileName)
    }

    suspend fun loadThumbnail(
        path: String,
        mimeType: String?,
        width: Int,
        height: Int,
        quality: Int,
        iosOrientation: Int,
        cacheKey: String?,
    ): ByteArray {
        // Runs the thumbnail lookup on the IO dispatcher and returns its bytes unchanged.
        return withContext(Dispatchers.IO) {
            ThumbnailProvider.getThumbnail(
                context,
                path,
                mimeType,
                width,
                height,
                quality,
                iosOrientation,
                cacheKey,
            )
        }
    }

    /**
     * Takes the first and last three sorted names, which overlap for fewer than six entries. For
     * example, [b, a] gives "first=a|b;last=a|b".
     */
    private fun summarizeNames(files: Array<File>): String {
        if (files.isEmpty()) return "none"
        val names = files.map { it.name }.sorted()
        val head = names.take(3).joinToString("|")
        val tail = names.takeLast(3).joinToString("|")
        return "first=$head;last=$tail"
    }

    /**
     * A zero byte after each sorted name keeps ["ab","c"] and ["a","bc"] from hashing alike. The
     * result is the first 12 hex characters, and any failure yields "digest_failed".
     */
    private fun digestFileNames(files: Array<File>): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            files.map { it.name }.sorted().forEach { name ->
                digest.update(name.toByteArray(Charsets.UTF_8))
                digest.update(0)
            }
            digest.digest().joinToString("") { "%02x".format(it) }.take(12)
        } catch (_: Exception) {
            "digest_failed"
        }
    }

    /**
     * Has the same keys as the copyFilesToCache result, plus error and errorCode, with an empty
     * file list and zero totalSize.
     */
    fun buildErrorResult(deviceId: String, exception: Exception): Map<String, Any?> {
        return mapOf(
            "files" to emptyList<Map<String, Any?>>(),
            "deviceId" to deviceId,
            "deviceName" to "Unknown",
            "timestamp" to formatIsoTimestamp(System.currentTimeMillis()),
            "totalSize" to 0L,
            "error" to (exception.message ?: "Unknown error"),
            "errorCode" to ErrorCodes.toErrorCode(exception),
        )
    }

    /**
     * Collects every batch from observeDirectory into one list on the IO dispatcher.
     */
    suspend fun listDirectory(
        path: String,
        filter: Map<String, Any>?,
    ): List<Map<String, Any?>> = withContext(Dispatchers.IO) {
        val entries = mutableListOf<Map<String, Any?>>()
        // observeDirectory emits a single batch, so this is one filtered listing of direct
        // children.
        observeDirectory(path, filter).collect { batch ->
            entries.addAll(batch)
        }
        entries
    }

    fun observeDirectory(
        path: String,
        @Suppress("UNUSED_PARAMETER") filter: Map<String, Any>?,
    ): Flow<List<Map<String, Any?>>> = flow {
        // Non-recursive; a non-null filter keeps only accepted entries. An unreadable directory
        // yields one empty batch.
        val fileFilter = filter?.let { FileFilter.fromMap(it) }
        // An unreadable or missing directory gives an empty array, which is why the flow still
        // emits exactly once.
        val children = listFilesSafely(File(path), "observeDirectory") ?: emptyArray()
        // buildFileInfo runs with EXIF extraction enabled here, so every image child is opened to
        // read its metadata.
        emit(children.filter { fileFilter?.accepts(it) ?: true }.map { buildFileInfo(it) })
    }.flowOn(Dispatchers.IO)

    /**
     * Counts only the non-directory entries that pass the filter among the direct children;
     * directories are tallied separately and are not part of the result.
     */
    suspend fun countDirectoryMatches(
        path: String,
        filter: Map<String, Any>?,
    ): Int = withContext(Dispatchers.IO) {
        val directoryCount = Ref.IntRef()
        val itemCount = Ref.IntRef()
        val startTime = System.currentTimeMillis()

        val flow = observeDirectory(path, filter)
        flow.collect { files ->
            files.forEach { fileMap ->
                val isDirectory = fileMap["isDirectory"] as? Boolean ?: false
                if (isDirectory) directoryCount.element++ else {
                    itemCount.element++
                }
            }
        }

        itemCount.element
    }

    /**
     * Returns null both when listFiles returns null and when it throws. A SecurityException is
     * counted apart from other failures, and both are logged with the caller-supplied context
     * label.
     */
    private fun listFilesSafely(
        directory: File,
        context: String,
        trace: DirectScanTraceStats? = null,
        countVisit: Boolean = true,
    ): Array<File>? {
        if (countVisit) {
            trace?.directoriesVisited = (trace?.directoriesVisited ?: 0) + 1
        }

        return try {
            directory.listFiles()?.let {
                trace?.listFilesSuccessCount = (trace?.listFilesSuccessCount ?: 0) + 1
                // A successful listing may be widened by the NIO merge before it is returned.
                mergeFallbackListing(directory, it, context)
            } ?: run {
                trace?.listFilesNullCount = (trace?.listFilesNullCount ?: 0) + 1
                null
            }
        } catch (e: SecurityException) {
            trace?.listFilesSecurityExceptionCount = (trace?.listFilesSecurityExceptionCount ?: 0) + 1
            PhotoPickerLog.logWarning(
                LOG_TAG,
                "$context: listFiles security exception, path=${directory.absolutePath}, message=${e.message}",
            )
            null
        } catch (e: Exception) {
            trace?.listFilesOtherErrorCount = (trace?.listFilesOtherErrorCount ?: 0) + 1
            PhotoPickerLog.logWarning(
                LOG_TAG,
                "$context: listFiles failed, path=${directory.absolutePath}, message=${e.message}",
            )
            null
        }
    }

    /**
     * Merges by file name with insertion order kept: primary entries come first, NIO entries
     * replace same-named ones, and names seen only by NIO are appended. If NIO enumeration fails,
     * the primary listing is returned unchanged.
     */
    private fun mergeFallbackListing(
        directory: File,
        primary: Array<File>,
        context: String,
    ): Array<File> {
        if (!shouldUseFallbackListing(directory, primary)) {
            return primary
        }

        val fallback = listFilesViaNio(directory, context) ?: return primary
        val merged = LinkedHashMap<String, File>(primary.size + fallback.size)
        primary.forEach { file -> merged[file.name] = file }
        fallback.forEach { file -> merged[file.name] = file }
        return merged.values.toTypedArray()
    }

    /**
     * True only for paths under /storage/ but outside /storage/emulated/ whose listFiles result
     * has at least 2000 entries. For example, /storage/<volume>/DCIM with 2500 entries qualifies,
     * and the same count under /storage/emulated/0 does not.
     */
    private fun shouldUseFallbackListing(directory: File, primary: Array<File>): Boolean {
        val path = directory.absolutePath
        return path.startsWith("/storage/") &&
            !path.startsWith("/storage/emulated/") &&
            primary.size >= LARGE_DIRECTORY_LIMIT
    }

    private fun listFilesViaNio(
        directory: File,
        context: String,
    ): Array<File>? =
        try {
            // use closes the directory stream after the entries are copied into an array.
            Files.newDirectoryStream(directory.toPath()).use { stream ->
                stream.map { it.toFile() }.toTypedArray()
            }
        } catch (e: SecurityException) {
            PhotoPickerLog.logWarning(
                LOG_TAG,
                "$context: nio enumeration security exception, path=${directory.absolutePath}, message=${e.message}",
            )
            null
        } catch (e: Exception) {
            PhotoPickerLog.logWarning(
                LOG_TAG,
                "$context: nio enumeration failed, path=${directory.absolutePath}, message=${e.message}",
            )
            null
        }

    /**
     * Tallies the extensions of files the filter rejected, then builds the name digest and name
     * summary for the directory.
     */
    private fun reportExtensionCounts(
        directory: File,
        depth: Int,
        children: Array<File>,
        filter: FileFilter,
    ) {
        // Returns early only when both conditions hold. Levels 0 to 2 are always processed, and a
        // deeper directory is processed only with at least 200 entries: depth 3 with 150 entries
        // is skipped, and with 250 it is counted.
        if (depth > 2 && children.size < SMALL_DIRECTORY_LIMIT) return

        // Counts extensions of the files the filter rejected
        val extCounts = LinkedHashMap<String, Int>()
        for (child in children) {
            if (!filter.accepts(child) && child.isFile) {
                // Files without an extension are grouped under "(no_ext)".
                val ext = child.extension.lowercase().ifEmpty { "(no_ext)" }
                extCounts[ext] = (extCounts[ext] ?: 0) + 1
            }
        }

        if (extCounts.isNotEmpty()) {
            // Keeps the eight most frequent extensions by count.
            val sorted = extCounts.entries.sortedByDescending { it.value }.take(8)
            val summary = sorted.joinToString(", ") { "${it.key}=${it.value}" }
        }
        digestFileNames(children)
        summarizeNames(children)
    }

    /**
     * Streams the URI in 8192-byte buffers and passes the running total to onBytes after every
     * write. A null stream from the resolver becomes an IOException.
     */
    private fun copyUriToFile(uri: Uri, targetFile: File, totalBytes: Long, onBytes: (Long) -> Unit) {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open input stream for URI: $uri")
        input.use { inp ->
            FileOutputStream(targetFile).use { fo ->
                val buf = ByteArray(BUFFER_SIZE)
                var copied = 0L
                var n: Int
                while (inp.read(buf).also { n = it } >= 0) {
                    // Checked before writing each buffer, so a detach stops the copy and the
                    // DeviceDisconnectedException propagates to the caller.
                    if (deviceDetached) {
                        throw DeviceDisconnectedException("USB device disconnected during file copy")
                    }
                    fo.write(buf, 0, n)
                    copied += n
                    onBytes(copied)
                }
            }
        }
    }

    /**
     * Returns every entry under dir down to depthLimit, directories included, in pre-order.
     */
    fun collectFiles(
        dir: File,
        filter: FileFilter,
        depthLimit: Int,
        currentDepth: Int = 0,
    ): List<File> {
        return collectFilesRecursive(dir, filter, depthLimit, currentDepth)
    }

    private fun collectFilesRecursive(
        dir: File,
        filter: FileFilter,
        depthLimit: Int,
        currentDepth: Int = 0,
    ): List<File> {
        // A start depth above the limit yields nothing, and an unreadable directory also yields an
        // empty list rather than an error.
        if (currentDepth > depthLimit) return emptyList()
        val result = mutableListOf<File>()
        val files = listFilesSafely(dir, "collectFilesRecursivelyInternal depth=$currentDepth")
            ?: return emptyList()
        for (file in files) {
            // Skip excluded system directories
            if (file.isDirectory && EXCLUDED_DIRECTORY_NAMES.contains(file.name.lowercase())) {
                continue
            }
            result.add(file)
            // With depthLimit 1, the result holds the root's children and grandchildren.
            if (file.isDirectory && currentDepth < depthLimit) {
                result.addAll(collectFilesRecursive(file, filter, depthLimit, currentDepth + 1))
            }
        }
        return result
    }

    suspend fun copyFileToCache(
        path: String,
        deviceId: String,
        targetDir: String? = null,
        originalPaths: Map<String, String> = emptyMap(),
        onProgress: (Map<String, Any?>) -> Unit,
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        // Wraps a single path in the batch copy, so it returns the same result map and emits the
        // same progress events.
        copyFilesToCache(listOf(path), deviceId, targetDir, originalPaths, onProgress)
    }

    /**
     * Copies each path (file system path or content:// URI) into a cache session directory,
     * reporting progress events per file.
     */
    suspend fun copyFilesToCache(
        paths: List<String>,
        deviceId: String,
        targetDir: String? = null,
        originalPaths: Map<String, String> = emptyMap(),
        onProgress: (Map<String, Any?>) -> Unit,
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        // Clearing the flag first means a detach reported before this call does not abort the new
        // copy. Recording the device id lets handleDeviceDetached match this copy.
        clearDisconnectedFlag()
        currentDeviceId = deviceId

        // A caller-supplied target directory is created if needed; otherwise each call gets its
        // own session_<millis> directory under the cache.
        val sessionDir = targetDir?.let {
            File(it).also { d -> d.mkdirs() }
        } ?: File(getCacheDirectory(), "session_${System.currentTimeMillis()}").also { it.mkdirs() }
        val cachedFiles = mutableListOf<Map<String, Any?>>()
        // Per call, so name collisions are resolved only among the sources of this batch.
        val usedNames = mutableSetOf<String>()
        var totalSize = 0L
        var index = 0

        try {
            for (source in paths) {
                // currentFile in progress events is therefore 1-based.
                index++
                if (deviceDetached) {
                    onProgress(buildProgressEvent(
                        filePath = source,
                        fileName = resolveDisplayName(source),
                        status = "cancelled",
                        errorMessage = "Device disconnected",
                        currentFile = index,
                        totalFiles = paths.size,
                    ))
                    throw DeviceDisconnectedException("USB device disconnected during copy operation")
                }
                if (!currentCoroutineContext().isActive) {
                    throw CancellationException("Copy operation cancelled")
                }
                // A content query that throws falls back to the last path segment; the copy then
                // fails as a per-file "error" event.
                val name = try {
                    resolveDisplayName(source)
                } catch (e: Exception) {
                    source.substringAfterLast('/')
                }
                // Any exception inside, including a DeviceDisconnectedException thrown mid-file,
                // becomes an "error" event and the loop continues. The still-set detach flag then
                // aborts the batch at the next file, and a mid-copy detach on the last file lets
                // the call return normally.
                try {
                    // Two sources with the same display name get distinct targets within one call;
                    // later ones take a numbered suffix.
                    val targetFile = resolveTargetFile(sessionDir, uniqueTargetName(name, usedNames))
                    // Three sources are tried in order: content URIs, readable file paths, then
                    // paths the SAF accessor can map to a URI. Anything else is reported as not
                    // found.
                    if (source.startsWith("content://")) {
                        val uri = Uri.parse(source)
                        // May be 0 when the provider reports no size. The completed event then
                        // reports 0 for bytesCopied and fileSize, while the result entry uses the
                        // cached file's real length.
                        val totalBytes = getContentSize(uri)
                        onProgress(buildProgressEvent(
                            filePath = source,
                            fileName = name,
                            status = "copying",
                            currentFile = index,
                            totalFiles = paths.size,
                            bytesTotal = totalBytes,
                        ))
                        copyUriToFile(uri, targetFile, totalBytes) { bytesCopied ->
                            onProgress(buildProgressEvent(
                                filePath = source,
                                fileName = name,
                                status = "copying",
                                currentFile = index,
                                totalFiles = paths.size,
                                bytesCopied = bytesCopied,
                                bytesTotal = totalBytes,
                            ))
                        }
                        // Adds the bytes actually written to the cache file.
                        val copiedSize = targetFile.length()
                        totalSize += copiedSize
                        cachedFiles.add(mapOf(
                            "originalPath" to resolveOriginalPath(source, originalPaths),
                            "cachePath" to targetFile.absolutePath,
                            "name" to name,
                            "size" to copiedSize,
                            "mimeType" to getMimeType(name),
                        ))
                        onProgress(buildProgressEvent(
                            filePath = source,
                            fileName = name,
                            status = "completed",
                            currentFile = index,
                            totalFiles = paths.size,
                            bytesCopied = totalBytes,
                            bytesTotal = totalBytes,
                            cachePath = targetFile.absolutePath,
                            fileSize = totalBytes,
                            mimeType = getMimeType(name),
                        ))
                    } else {
                        val file = File(source)
                        // Only an existing, readable file is copied directly; otherwise the SAF
                        // route is tried.
                        if (file.exists() && file.canRead()) {
                            try {
                                validateFile(file)
                            } catch (e: FileCorruptedException) {
                                onProgress(buildProgressEvent(
                                    filePath = source,
                                    fileName = name,
                                    status = "error",
                                    errorMessage = "File is corrupted or unreadable",
                                    errorCode = 1004,
                                    currentFile = index,
                                    totalFiles = paths.size,
                                ))
                                continue
                            }
                            onProgress(buildProgressEvent(
                                filePath = source,
                                fileName = name,
                                status = "copying",
                                currentFile = index,
                                totalFiles = paths.size,
                                bytesTotal = file.length(),
                            ))
                            // copyFileToFile reports progress only when the integer percentage
                            // changes, so this callback runs about a hundred times per file rather
                            // than once per buffer.
                            copyFileToFile(file, targetFile) { bytesCopied ->
                                onProgress(buildProgressEvent(
                                    filePath = source,
                                    fileName = name,
                                    status = "copying",
                                    currentFile = index,
                                    totalFiles = paths.size,
                                    bytesCopied = bytesCopied,
                                    bytesTotal = file.length(),
                                ))
                            }
                            // Sizes on this branch come from the source file's length, while the
                            // URI branches use the written cache file's length.
                            totalSize += file.length()
                            cachedFiles.add(mapOf(
                                "originalPath" to resolveOriginalPath(source, originalPaths),
                                "cachePath" to targetFile.absolutePath,
                                "name" to name,
                                "size" to file.length(),
                                "mimeType" to getMimeType(name),
                            ))
                            onProgress(buildProgressEvent(
                                filePath = source,
                                fileName = name,
                                status = "completed",
                                currentFile = index,
                                totalFiles = paths.size,
                                bytesCopied = file.length(),
                                bytesTotal = file.length(),
                                cachePath = targetFile.absolutePath,
                                fileSize = file.length(),
                                mimeType = getMimeType(name),
                            ))
                        } else if (accessor.isAvailable && accessor.canHandle(source)) {
                            val accessUri = accessor.getUriForPath(source)
                            // The file is skipped with code 1003 when no SAF URI is known for the
                            // path.
                            if (accessUri == null) {
                                onProgress(buildProgressEvent(
                                    filePath = source,
                                    fileName = name,
                                    status = "error",
                                    errorMessage = "Cannot get SAF URI for path",
                                    errorCode = 1003,
                                    currentFile = index,
                                    totalFiles = paths.size,
                                ))
                                continue
                            }
                            val uri = Uri.parse(accessUri)
                            val totalBytes = getContentSize(uri)
                            onProgress(buildProgressEvent(
                                filePath = source,
                                fileName = name,
                                status = "copying",
                                currentFile = index,
                                totalFiles = paths.size,
                                bytesTotal = totalBytes,
                            ))
                            copyUriToFile(uri, targetFile, totalBytes) { bytesCopied ->
                                onProgress(buildProgressEvent(
                                    filePath = source,
                                    fileName = name,
                                    status = "copying",
                                    currentFile = index,
                                    totalFiles = paths.size,
                                    bytesCopied = bytesCopied,
                                    bytesTotal = totalBytes,
                                ))
                            }
                            val copiedSize = targetFile.length()
                            totalSize += copiedSize
                            cachedFiles.add(mapOf(
                                "originalPath" to resolveOriginalPath(source, originalPaths),
                                "cachePath" to targetFile.absolutePath,
                                "name" to name,
                                "size" to copiedSize,
                                "mimeType" to getMimeType(name),
                            ))
                            onProgress(buildProgressEvent(
                                filePath = source,
                                fileName = name,
                                status = "completed",
                                currentFile = index,
                                totalFiles = paths.size,
                                bytesCopied = totalBytes,
                                bytesTotal = totalBytes,
                                cachePath = targetFile.absolutePath,
                                fileSize = totalBytes,
                                mimeType = getMimeType(name),
                            ))
                        } else {
                            onProgress(buildProgressEvent(
                                filePath = source,
                                fileName = name,
                                status = "error",
                                errorMessage = "File not found or not readable",
                                errorCode = 1003,
                                currentFile = index,
                                totalFiles = paths.size,
                            ))
                        }
                    }
                } catch (e: Exception) {
                    // Carries no errorCode, and errorMessage is left out when the exception has no
                    // message, because buildProgressEvent drops null values.
                    onProgress(buildProgressEvent(
                        filePath = source,
                        fileName = name,
                        status = "error",
                        errorMessage = e.message,
                        currentFile = index,
                        totalFiles = paths.size,
                    ))
                }
            }
        } finally {
            // Cleared even when the loop throws, so after a copy handleDeviceDetached acts only if
            // streams are registered.
            currentDeviceId = null
        }

        // totalSize is the sum of the sizes recorded in files; the deviceName is a fixed label.
        mapOf(
            "files" to cachedFiles,
            "deviceId" to deviceId,
            "deviceName" to "External Storage",
            "timestamp" to formatIsoTimestamp(System.currentTimeMillis()),
            "totalSize" to totalSize,
        )
    }

    /**
     * The canonical parent of the target must be dir itself. For example, "../x.jpg" resolves to
     * dir's parent and "sub/x.jpg" to dir/sub, and both, like an empty name, raise IOException.
     */
    private fun resolveTargetFile(dir: File, name: String): File {
        val target = File(dir, name)
        if (name.isEmpty() || target.canonicalFile.parentFile != dir.canonicalFile) {
            throw IOException("Invalid file name: $name")
        }
        return target
    }

    /**
     * Splits at the last dot when it is not the first character. A second "IMG.jpg" becomes
     * "IMG_1.jpg" and a third "IMG_2.jpg", and ".nomedia" has no extension part, so it becomes
     * ".nomedia_1".
     */
    private fun uniqueTargetName(name: String, usedNames: MutableSet<String>): String {
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var candidate = name
        var n = 1
        // Set.add returns false for a taken name, so the loop stops at the first free candidate,
        // even when the source batch already contains names like "IMG_1.jpg".
        while (!usedNames.add(candidate)) {
            candidate = "${base}_$n$ext"
            n++
        }
        return candidate
    }

    /**
     * Uses the caller's mapping, trimmed, for the reported originalPath; a missing or blank
     * mapping falls back to the source path.
     */
    private fun resolveOriginalPath(path: String, originalPaths: Map<String, String>): String {
        val mapped = originalPaths[path]?.trim()
        return if (!mapped.isNullOrEmpty()) mapped else path
    }

    /**
     * Reads at most one byte to prove the content is reachable. Empty files and directories pass
     * without a read, and any IOException is rethrown as FileCorruptedException.
     */
    private fun validateFile(file: File) {
        if (!file.exists()) {
            throw FileNotFoundException("File not found: ${file.absolutePath}")
        }
        if (!file.canRead()) {
            throw FileCorruptedException("File is not readable: ${file.absolutePath}")
        }
        try {
            if (file.isFile) {
                FileInputStream(file).use { stream ->
                    val testByte = ByteArray(1)
                    if (file.length() > 0) {
                        val read = stream.read(testByte)
                        if (read < 0) {
                            throw FileCorruptedException("Unable to read file content: ${file.absolutePath}")
                        }
                    }
                }
            }
        } catch (e: IOException) {
            throw FileCorruptedException("File appears corrupted or inaccessible: ${file.absolutePath} - ${e.message}")
        }
    }

    /**
     * StatFs rejects an inaccessible path with IllegalArgumentException, and a volume reporting no
     * blocks is also rejected. A successful check returns the literal "supported".
     */
    fun verifyFileSystem(path: String): String {
        return try {
            val stat = StatFs(path)
            val blockCount = stat.blockCountLong

            if (blockCount <= 0) {
                throw UnsupportedFileSystemException(
                    "Cannot access file system at path: $path",
                )
            }

            "supported"
        } catch (_: IllegalArgumentException) {
            throw UnsupportedFileSystemException(
                "Unsupported or inaccessible file system at path: $path",
            )
        }
    }

    private fun extractExifInfo(file: File): ExifResult {
        return try {
            // RAW files are flagged unsupported by name alone, without opening them.
            if (ImageTypes.isRawFileName(file.name)) {
                return ExifResult(null, null, null, FLAG_UNSUPPORTED)
            }

            val exif = ExifInterface(file.absolutePath)
            val mimeType = getMimeType(file.name)

            var captureDate: String? = null
            // The original capture time is preferred, then the digitized time, then the general
            // DateTime tag; the result is null when none is present.
            captureDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                    ?: exif.getAttribute(ExifInterface.TAG_DATETIME)

            // A missing tag reads as 0, which takeIf turns into null so the decoder fallbacks
            // below run.
            var width: Int? = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0).takeIf { it > 0 }
            var height: Int? = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0).takeIf { it > 0 }
            val orientation: Int = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )

            if (width == null || height == null) {
                // ImageDecoder is tried only for types that ImageTypes does not list as standard;
                // BitmapFactory bounds decoding is the last resort for every type.
                if (!ImageTypes.isStandardImageMime(mimeType)) {
                    try {
                        val source = ImageDecoder.createSource(file)
                        // The header listener receives the image size before decoding and stores
                        // it in the captured width and height.
                        ImageDecoder.decodeDrawable(source) { _, info, _ ->
                            width = info.size.width
                            height = info.size.height
                        }
                    } catch (e: Exception) {
                        PhotoPickerLog.logWarning(
                            LOG_TAG,
                            "ImageDecoder failed for ${file.name}: ${e.message}",
                        )
                    }
                }

                if (width == null || height == null) {
                    val options = BitmapFactory.Options()
                    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels;
                    // both stay at or below 0 if the format cannot be read.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(file.absolutePath, options)
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        width = options.outWidth
                        height = options.outHeight
                    } else {
                        PhotoPickerLog.logWarning(
                            LOG_TAG,
                            "BitmapFactory failed to get dimensions for ${file.name}",
                        )
                    }
                }
            }

            // These four orientations display the image turned a quarter turn, so the stored sizes
            // are swapped to give display dimensions. For example, 4000x3000 with ROTATE_90
            // reports width 3000 and height 4000.
            val isSwappedOrientation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                orientation == ExifInterface.ORIENTATION_TRANSVERSE

            if (isSwappedOrientation) {
                val tempW = width
                val tempH = height
                // The swap happens only when both sizes are known, so a single known value is
                // never moved to the wrong field.
                if (tempW != null && tempH != null) {
                    width = tempH
                    height = tempW
                }
            }

            ExifResult(
                captureDate = captureDate,
                imageWidth = width,
                imageHeight = height,
                flag = FLAG_OK,
            )
        } catch (e: Exception) {
            PhotoPickerLog.logError(
                LOG_TAG,
                "extractExifInfo failed for ${file.name}: ${e.message}",
            )
            // The flag is chosen from the exception message text. Other I/O failures get
            // FLAG_CORRUPT and other failures get FLAG_NONE.
            val flag = when {
                e.message?.contains("unsupported image format", ignoreCase = true) == true -> FLAG_UNSUPPORTED
                e.message?.contains("Invalid image", ignoreCase = true) == true -> FLAG_UNSUPPORTED
                e is IOException -> FLAG_CORRUPT
                else -> FLAG_NONE
            }
            ExifResult(null, null, null, flag)
        }
    }

    /**
     * Carries the EXIF capture date string, the display width and height (or nulls), and one of
     * the FLAG_ constants.
     */
    data class ExifResult(
        val captureDate: String?,
        val imageWidth: Int?,
        val imageHeight: Int?,
        val flag: Int,
    )

    /**
     * "/storage/<volume>/DCIM/a.jpg" becomes "DCIM/a.jpg", and "/storage/emulated/0/DCIM/a.jpg"
     * becomes "0/DCIM/a.jpg"; paths outside that shape are returned unchanged.
     */
    private fun stripStoragePrefix(path: String): String =
        Regex("^/storage/[^/]+/(.+)$").find(path)?.groupValues?.getOrNull(1) ?: path

    /**
     * "/storage/emulated/0/x" yields "emulated", and any path not under /storage/ yields null.
     */
    private fun extractVolumeId(path: String): String? =
        Regex("^/storage/([^/]+)").find(path)?.groupValues?.getOrNull(1)

    /**
     * Builds the map every listing emits. EXIF is read only for non-directory image MIME types
     * that are not RAW and when skipExif is false. Otherwise the EXIF fields stay null with
     * FLAG_UNSUPPORTED for RAW or FLAG_OK for the rest.
     */
    private fun buildFileInfo(file: File, skipExif: Boolean = false): Map<String, Any?> {
        // An entry that is neither a directory nor a regular file, such as one that can no longer
        // be stat'ed, is treated as a directory unless its extension is in the known list.
        val isDir = when {
            file.isDirectory -> true
            file.isFile -> false
            else -> isKnownExtension(file.name).not()
        }
        // Directories and other non-files report size 0, which also feeds the fingerprint.
        val size = if (file.isFile) file.length() else 0L
        val modifiedDate = file.lastModified()
        val mimeType = if (isDir) "inode/directory" else getMimeType(file.name)
        val extensionStr = if (isDir) null else file.extension.lowercase().ifEmpty { null }

        val exifData = if (!isDir && isImageMime(mimeType)) {
            if (extensionStr != null && RawFormatRegistry.isRawExtension(extensionStr)) {
                ExifResult(null, null, null, FLAG_UNSUPPORTED)
            } else if (skipExif) {
                ExifResult(null, null, null, FLAG_OK)
            } else {
                extractExifInfo(file)
            }
        } else {
            ExifResult(null, null, null, FLAG_OK)
        }

        val absolutePath = file.absolutePath
        val volumeId = extractVolumeId(absolutePath)
        val relativePath = stripStoragePrefix(absolutePath)
        val captureDateStr = exifData.captureDate ?: ""
        // The fingerprint ignores modifiedDate, so the same file on the same volume keeps it after
        // its timestamp changes. It changes when the file moves to another folder or volume or its
        // size changes.
        val fingerprint = computeFingerprint(volumeId, relativePath, captureDateStr, size)

        return mapOf(
            "path" to file.absolutePath,
            "name" to file.name,
            "isDirectory" to isDir,
            "size" to size,
            "modifiedDate" to modifiedDate,
            "mimeType" to mimeType,
            "extension" to extensionStr,
            "isHidden" to file.isHidden,
            "fingerprint" to fingerprint,
            "volumeId" to volumeId,
            "captureDate" to exifData.captureDate,
            "imageWidth" to exifData.imageWidth,
            "imageHeight" to exifData.imageHeight,
            "flag" to exifData.flag,
        )
    }

    /**
     * UTC with milliseconds, for example 0 gives "1970-01-01T00:00:00.000Z". A new formatter is
     * made on each call because SimpleDateFormat instances must not be shared between threads.
     */
    private fun formatIsoTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timestamp))
    }

    /**
     * Uses the device's default time zone and the same layout as EXIF date strings, so sortEntries
     * can compare the two as plain strings.
     */
    private fun formatExifTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
        return sdf.format(Date(timestamp))
    }

    // MD5 of "volumeId:relativePath:captureDate:size" as lowercase hex
    private fun computeFingerprint(
        volumeId: String?,
        relativePath: String,
        captureDate: String,
        size: Long,
    ): String {
        // A null volume id contributes an empty string, so the input then starts with ":". A file
        // with no capture date yields two adjacent colons before the size.
        val input = "${volumeId ?: ""}:$relativePath:$captureDate:$size"
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun isKnownExtension(name: String): Boolean {
        // Lowercases the text after the last dot, so "photo.JPG" gives "jpg" and is known, while
        // "README" gives an empty string and is not.
        val ext = name.substringAfterLast('.', "").lowercase()
        // The fixed list is extended by RawFormatRegistry before the lookup.
        return ext.isNotEmpty() && ext != name.lowercase() && RawFormatRegistry.withRawExtensions(
            setOf(
                "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "svg", "ico",
                "mp4", "mov", "avi", "mkv", "wmv", "flv", "webm", "m4v", "3gp", "ts",
                "mp3", "wav", "aac", "flac", "m4a", "ogg", "wma", "opus",
                "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "csv",
                "zip", "rar", "7z", "tar", "gz", "bz2",
                "json", "xml", "html", "htm", "css", "js", "ts", "py", "java", "kt", "swift",
                "c", "cpp", "h", "hpp", "md", "yaml", "yml", "ini", "conf", "log",
                "apk", "ipa", "exe", "dll", "so", "bin", "dat", "db", "sqlite",
            )
        ).contains(ext)
    }

    /**
     * Any "image/" prefix counts, so EXIF extraction is attempted for every image subtype that
     * getMimeType reports.
     */
    private fun isImageMime(mimeType: String): Boolean = mimeType.startsWith("image/")

    private fun getCacheDirectory(): File {
        // Lives under the app's cacheDir and is created on demand; clearCache and copyFilesToCache
        // both resolve it through here.
        val dir = File(context.cacheDir, CACHE_DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun copyFileToFile(
        sourceFile: File,
        targetFile: File,
        onBytes: (Long) -> Unit,
    ) {
        // The source length is read once, so the percentage is measured against the size at the
        // start of the copy.
        val totalBytes = sourceFile.length()
        var copied = 0L
        var lastReportedPercent = -1
        FileInputStream(sourceFile).use { input ->
            FileOutputStream(targetFile).use { output ->
                val buf = ByteArray(BUFFER_SIZE)
                var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    // Checked before each write, so a detach stops the copy at the next buffer
                    // with the target only partly written.
                    if (deviceDetached) {
                        throw DeviceDisconnectedException("USB device disconnected during file copy")
                    }
                    output.write(buf, 0, n)
                    copied += n
                    // Long arithmetic keeps copied * 100 from overflowing for large files. When
                    // the source length is 0, the percent stays 0, so only the first buffer is
                    // reported inside the loop.
                    val percent = if (totalBytes > 0) ((copied * 100) / totalBytes).toInt() else 0
                    // For a 1 MiB file read in 8192-byte buffers, this fires about a hundred times
                    // across 128 reads instead of once per read.
                    if (percent != lastReportedPercent) {
                        lastReportedPercent = percent
                        onBytes(copied)
                    }
                }
                // Reports the final total once more, even if it equals the last value sent; an
                // empty file gets no callback at all.
                if (copied > 0) {
                    onBytes(copied)
                }
            }
        }
    }

    /**
     * Always fills the seven base keys. An error message and error code are added only when
     * non-null, and cachePath, fileSize and mimeType only for a "completed" event that has a
     * cachePath.
     */
    private fun buildProgressEvent(
        filePath: String,
        fileName: String,
        status: String,
        errorMessage: String? = null,
        errorCode: Int? = null,
        currentFile: Int = 0,
        totalFiles: Int = 0,
        bytesCopied: Long = 0,
        bytesTotal: Long = 0,
        cachePath: String? = null,
        fileSize: Long? = null,
        mimeType: String? = null,
    ): Map<String, Any?> {
        val base = mutableMapOf<String, Any?>(
            "filePath" to filePath,
            "fileName" to fileName,
            "status" to status,
            "currentFile" to currentFile,
            "totalFiles" to totalFiles,
            "bytesCopied" to bytesCopied,
            "bytesTotal" to bytesTotal,
        )
        if (errorMessage != null) {
            base["errorMessage"] = errorMessage
        }
        if (errorCode != null) {
            base["errorCode"] = errorCode
        }
        if (status == "completed" && cachePath != null) {
            base["cachePath"] = cachePath
            if (fileSize != null) base["fileSize"] = fileSize
            if (mimeType != null) base["mimeType"] = mimeType
        }
        return base
    }

    /**
     * Mutable counters shared by listFilesSafely, scanFilesFlow and the single-level branch of
     * listDirectoryStream for one listing; the instance is not synchronized.
     */
    data class DirectScanTraceStats(
        var directoriesVisited: Int = 0,
        var listFilesSuccessCount: Int = 0,
        var listFilesNullCount: Int = 0,
        var listFilesSecurityExceptionCount: Int = 0,
        var listFilesOtherErrorCount: Int = 0,
        var discoveredEntryCount: Int = 0,
        var excludedDirectoryCount: Int = 0,
        var maxDepthSkippedDirectoryCount: Int = 0,
        var matchedEntryCount: Int = 0,
        var emittedBatchCount: Int = 0,
        var emittedFileCount: Int = 0,
        val topLevelDiscoveredEntryCount: LinkedHashMap<String, Int> = LinkedHashMap(),
        val topLevelMatchedEntryCount: LinkedHashMap<String, Int> = LinkedHashMap(),
    ) {
        private fun incrementCount(counts: LinkedHashMap<String, Int>, key: String) {
            counts[key] = (counts[key] ?: 0) + 1
        }

        /**
         * Counts every top-level entry by name and counts it again in the matched map when the
         * filter accepted it. A null name is stored under "(root)".
         */
        fun recordTopLevelEntry(name: String?, matched: Boolean) {
            val key = name ?: "(root)"
            incrementCount(topLevelDiscoveredEntryCount, key)
            if (matched) {
                incrementCount(topLevelMatchedEntryCount, key)
            }
        }

        /**
         * Lists names by descending count, keeping insertion order among equal counts, or returns
         * "none" when nothing was recorded.
         */
        private fun formatTopLevelCounts(values: LinkedHashMap<String, Int>): String {
            if (values.isEmpty()) return "none"
            return values.entries
                .sortedByDescending { it.value }
                .joinToString(", ") { "${it.key}=${it.value}" }
        }

        /**
         * Renders every counter and both top-level maps into one line of text.
         */
        fun summarize(): String =
            "dirsVisited=$directoriesVisited, listFilesSuccess=$listFilesSuccessCount, " +
                "listFilesNull=$listFilesNullCount, listFilesSecurityException=$listFilesSecurityExceptionCount, " +
                "listFilesOtherError=$listFilesOtherErrorCount, discoveredEntries=$discoveredEntryCount, " +
                "excludedDirs=$excludedDirectoryCount, maxDepthSkippedDirs=$maxDepthSkippedDirectoryCount, " +
                "matchedEntries=$matchedEntryCount, emittedBatches=$emittedBatchCount, " +
                "emittedFiles=$emittedFileCount, topLevelDiscovered=[${formatTopLevelCounts(topLevelDiscoveredEntryCount)}], " +
                "topLevelMatched=[${formatTopLevelCounts(topLevelMatchedEntryCount)}]"
    }
}
