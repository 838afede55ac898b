package usbstorage

import android.content.Context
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
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 文件 CRUD 操作管理器
 * 协调直接文件访问与 SAF 回退，提供统一的文件操作接口
 *
 * Manages file operations including copy, progress tracking, and error handling.
 */
class FileOperationManager(
    private val context: Context,
    private val safStorageManager: SafStorageManager = SafStorageManager(context)
) {
  /** The plugin's running copy, which cancelActiveJob cancels. */
  internal var activeJob: Job? = null
  /**
   * Maps each stream id to its coroutine Job. It is a ConcurrentHashMap because registration,
   * completion handlers and cancellation can each run on a different thread.
   */
  private val streamJobs = ConcurrentHashMap<String, Job>()
  /**
   * Maps each stream id to the non-blank string given as path at registration.
   * cancelStreamsForDevice compares these values against a device id.
   */
  private val streamPaths = ConcurrentHashMap<String, String>()

  @Volatile private var currentDeviceId: String? = null
  /**
   * Both copy loops poll this after every buffer read and throw DeviceDisconnectedException once
   * it is true; queryListAsync also stops starting new files. Only resetDisconnected and
   * deleteCacheFile set it back to false.
   */
  @Volatile private var deviceDisconnected = false

    /**
     * 列出目录内容（完整列表，一次性返回）
     */
    suspend fun listDirectory(path: String, options: Map<String, Any?>?): List<Map<String, Any?>> {
        // Direct access is tried whenever the path is an existing directory. Any exception thrown
        // while the lazy scan runs or entries are built is caught here, because toList runs inside
        // the try; it is logged and control falls through to the SAF branch instead of failing.
        val dir = File(path)
        // 尝试直接文件访问（同时兼容 SAF 模拟路径）
        if (dir.exists() && dir.isDirectory) {
            try {
                val filter = FileFilter.fromMap(options)
                // maxDepthValue bounds recursion. Depth 0 is the entries of path itself, so a
                // value of 1 also includes one level of subdirectories, but only when the filter
                // is recursive.
                return scanDirectory(File(path), filter, filter.maxDepthValue)
                    .map { buildFileEntry(it, filter.skipExifExtraction) }
                    .toList()
            } catch (e: Exception) {
                PhotoPickerLog.instance.warnWithThrowable("FileOperationManager", "listDirectory direct access failed: path exists=${dir.exists()}, isDir=${dir.isDirectory}", e)
            }
        }
        // SAF 回退路径（仅当确实需要 SAF 时）
        if (safStorageManager.isScopedStorage) {
            // On scoped storage without a granted volume, the caller gets
            // SafPermissionRequiredException carrying the path, so it can ask for access and
            // retry.
            if (safStorageManager.hasVolumeAccess(path)) {
                return listDirectorySaf(path, options)
            } else {
                PhotoPickerLog.instance.warn("FileOperationManager", "listDirectory fallback failed: SAF permission missing, path=$path, exists=${File(path).exists()}, isDir=${File(path).isDirectory}, isScopedStorage=${safStorageManager.isScopedStorage}")
                throw SafPermissionRequiredException("SAF permission required for path: $path", path)
            }
        }
        PhotoPickerLog.instance.warn("FileOperationManager", "listDirectory: no data source available for path=$path (exists=${dir.exists()}, isDir=${dir.isDirectory}, isScopedStorage=${safStorageManager.isScopedStorage})")
        // Reached when direct access failed or the path is not a directory and the device is not
        // on scoped storage; an empty list is returned rather than an error.
        return emptyList()
    }

    /**
     * 流式列出目录内容（每发现 50 个条目 emit 一次）
     * 直接文件访问路径：递归扫描时逐条收集符合过滤条件的文件
     */
    fun listDirectoryStream(
        path: String,
        options: Map<String, Any?>
    ): Flow<List<Map<String, Any?>>> = flow {
        // Emits batches of at most STREAM_BATCH_SIZE (50) entry maps. A non-recursive filter lists
        // one level and returns early. A recursive filter probes the root, streams a breadth-first
        // scan, and ends there if the probe succeeded. Every other outcome reaches the SAF
        // fallback or logs that no source exists.
        val dir = File(path)
        var directAccessSucceeded = false
        // 先尝试直接文件访问（同时兼容 SAF 模拟路径）
        if (dir.exists() && dir.isDirectory) {
            val filter = FileFilter.fromMap(options)
            val directAccessStats = DirectScanTraceStats()
            // 非递归扫描：一次性取出单层列表后统一过滤
            if (!filter.recursive) {
                // A null probe means the root could not be listed. The early return is then
                // skipped, and because filter.recursive is false, control goes straight to the SAF
                // branch below.
                val directAccessProbe = listDirectoryFor(
                    dir = dir,
                    source = "listDirectoryStream non-recursive root probe",
                    stats = directAccessStats
                )
                if (directAccessProbe != null) {
                    val children = directAccessProbe.toList()
                    // On this path only filter.accepts decides; excluded system directories are
                    // not removed here, unlike in the recursive scan.
                    val filteredChildren = children.filter(filter::accepts)
                    directAccessStats.discoveredEntryCount += children.size
                    directAccessStats.matchedEntryCount += filteredChildren.size
                    // For example, 120 accepted children become batches of 50, 50 and 20.
                    filteredChildren.chunked(STREAM_BATCH_SIZE).forEach { batch ->
                        // 协程已取消时跳过剩余批次
                        if (coroutineContext.isActive) {
                            directAccessStats.emittedBatchCount++
                            directAccessStats.emittedFileCount += batch.size
                            emit(batch.map { buildFileEntry(it, filter.skipExifExtraction) })
                        }
                    }
                    // Returning from the flow builder ends the stream without reaching the SAF
                    // fallback.
                    return@flow
                }
            }
            if (filter.recursive) {
                // The probe passes collectChildren=false so this root listing is not counted as a
                // visit; scanDirectoryFlow lists the root again and counts the visit there.
                directAccessSucceeded = listDirectoryFor(
                    dir = dir,
                    source = "listDirectoryStream recursive root probe",
                    stats = directAccessStats,
                    collectChildren = false
                ) != null
                // Runs even when the probe failed; in that case the scan yields nothing and
                // control continues to the SAF fallback below.
                scanDirectoryFlow(dir, filter, filter.maxDepthValue, directAccessStats)
                    .collect(EntryChunkEmitter(this, this@FileOperationManager, filter))
                // 如果直接访问成功则完成
                if (directAccessSucceeded) return@flow
            }
        }
        // SAF 回退路径（仅当确实需要 SAF 时）
        if (!directAccessSucceeded && safStorageManager.isScopedStorage) {
            if (safStorageManager.hasVolumeAccess(path)) {
                // SafStorageManager has its own FileFilter type, parsed from the same options map.
                val safFilter = SafStorageManager.FileFilter.fromMap(options)
                safStorageManager.listDirectoryStream(path, safFilter)
                    .collect(ListForwarder(this))
            } else {
                PhotoPickerLog.instance.warn("FileOperationManager", "listDirectoryStream fallback SAF permission missing: path=$path")
                throw SafPermissionRequiredException("SAF permission required for path: $path", path)
            }
        } else if (!directAccessSucceeded) {
            // No exception is thrown here: a stream that found no source simply completes without
            // emitting anything.
            PhotoPickerLog.instance.warn("FileOperationManager", "listDirectoryStream no data source available: path=$path, directAccessSucceeded=$directAccessSucceeded, needsSaf=${safStorageManager.isScopedStorage}")
        }
    }

    /**
     * Turns the scanner's File batches into entry maps for the outer flow collector, reading EXIF
     * unless the filter asks to skip it. A batch that arrives after the collecting coroutine was
     * cancelled is dropped instead of emitted.
     */
    private class EntryChunkEmitter(
        private val collector: kotlinx.coroutines.flow.FlowCollector<List<Map<String, Any?>>>,
        private val fileOps: FileOperationManager,
        private val filter: FileFilter
    ) : kotlinx.coroutines.flow.FlowCollector<List<File>> {
        override suspend fun emit(value: List<File>) = emitEntries(value)

        private suspend fun emitEntries(chunk: List<File>) {
            if (coroutineContext.isActive) {
                collector.emit(chunk.map { file -> fileOps.buildFileEntry(file, filter.skipExifExtraction) })
            }
        }
    }

    /**
     * Passes SAF batches straight through to the outer collector, likewise dropping any batch that
     * arrives once the coroutine is no longer active.
     */
    private class ListForwarder(
        private val collector: kotlinx.coroutines.flow.FlowCollector<List<Map<String, Any?>>>
    ) : kotlinx.coroutines.flow.FlowCollector<List<Map<String, Any?>>> {
        override suspend fun emit(value: List<Map<String, Any?>>) = emitList(value)

        private suspend fun emitList(chunk: List<Map<String, Any?>>) {
            if (coroutineContext.isActive) {
                collector.emit(chunk)
            }
        }
    }

    /**
     * 检查目录是否为空
     */
    fun isDirectoryEmpty(path: String): Boolean {
        // A directory whose listFiles returns null counts as empty here, as does one with no
        // children. Only paths that are not existing directories go to the SAF check.
        val dir = File(path)
        // 同时兼容 SAF 模拟路径，统一使用直接文件访问
        if (dir.exists() && dir.isDirectory) {
            val children = dir.listFiles()
            return children.isNullOrEmpty()
        }

        // SAF 回退
        return safStorageManager.isDirectoryEmpty(path)
    }

    // ---- 内部方法 ----

    internal companion object {
        // 按数量（Map.Entry 的值）降序
        val byCountDescending = compareByDescending<Map.Entry<*, Int>> { it.value }

        // 按名称（忽略大小写）升序，缺失时视为空字符串
        val byName = compareBy<Map<String, Any?>> { (it["name"] as? String)?.lowercase() ?: "" }

        // 按大小升序，缺失时视为 0
        val bySize = compareBy<Map<String, Any?>> { it["size"] as? Long ?: 0L }

        // 按修改时间字符串升序，缺失时视为空字符串
        val byModifiedAt = compareBy<Map<String, Any?>> { it["modifiedAt"] as? String ?: "" }

        // 目录排在文件之前
        val directoriesFirst = compareBy<Map<String, Any?>> { if (it["isDirectory"] as? Boolean == true) 0 else 1 }

    /**
     * Log tag used by the progress-reporting listDirectoryStream overload.
     */
    private const val TAG = "FileOperationManager"
    /**
     * Batch size shared by scanDirectoryFlow, the non-recursive chunking in listDirectoryStream,
     * and streamDirectory.
     */
    private const val STREAM_BATCH_SIZE = 50
    /**
     * Copy buffer size in bytes; progress callbacks fire at most once per read of this size.
     */
    private const val BUFFER_SIZE = 8192
    /**
     * Subfolder of context.cacheDir that holds the copied files; clearCache empties or prunes only
     * this folder.
     */
    private const val CACHE_DIR_NAME = "usb_storage_cache"
    /**
     * logExtensionCounts tallies every directory up to this depth, whatever its size.
     */
    private const val SCAN_MAX_DEPTH = 2
    /**
     * Directories deeper than SCAN_MAX_DEPTH are tallied only when they hold at least this many
     * entries.
     */
    private const val EXTENSION_LOG_MIN_FILES = 200
    /**
     * Minimum listFiles entry count before a removable-volume directory is enumerated a second
     * time through NIO.
     */
    private const val NIO_FALLBACK_MIN_ENTRIES = 2000
    private val SUPPORTED_FILE_SYSTEMS =
        setOf("vfat", "exfat", "ntfs", "ext2", "ext3", "ext4", "f2fs", "sdcardfs", "fuse")
    /**
     * Lower-case names compared against entry.name.lowercase(), so "LOST.DIR" or "$RECYCLE.BIN"
     * also match. A matching directory is skipped together with its whole subtree, while a plain
     * file of the same name is kept.
     */
    internal val EXCLUDED_DIRECTORIES =
        setOf(
            "android",
            ".android_secure",
            ".thumbnails",
            ".trash",
            "lost.dir",
            "system volume information",
            "\$recycle.bin",
        )
    }

    /**
     * Wraps the recursive scan in a lazy Sequence, so nothing is listed until the caller iterates;
     * no trace stats are gathered.
     */
    private fun scanDirectory(
        dir: File,
        filter: FileFilter,
        maxDepth: Int,
        currentDepth: Int = 0,
    ): Sequence<File> = sequence {
        scanDirectoryInto(dir, filter, maxDepth, currentDepth, null)
    }

    /**
     * Yields the entries of [dir] that [filter] accepts, and with a recursive filter those of its
     * subdirectories down to [maxDepth]. Excluded system directories are skipped with their trees.
     */
    private suspend fun SequenceScope<File>.scanDirectoryInto(
        dir: File,
        filter: FileFilter,
        maxDepth: Int,
        currentDepth: Int,
        stats: DirectScanTraceStats?,
    ) {
        // This check guards direct callers; the recursion itself only descends while currentDepth
        // < maxDepth. With maxDepth 0, only dir's own entries are visited.
        if (currentDepth > maxDepth) return
        // When listFilesSafe returns null for a directory that cannot be listed, this branch ends
        // silently while its siblings continue.
        val entries = listFilesSafe(dir, "scanDirectory depth=$currentDepth", stats) ?: return
        for (entry in entries) {
            if (entry.isDirectory && entry.name.lowercase() in EXCLUDED_DIRECTORIES) continue
            if (filter.accepts(entry)) yield(entry)
            // Descent does not depend on whether the filter accepted the directory itself, so
            // files below a rejected folder can still be yielded.
            if (entry.isDirectory && filter.recursive && currentDepth < maxDepth) {
                scanDirectoryInto(entry, filter, maxDepth, currentDepth + 1, stats)
            }
        }
    }

  // Basic file operations
  fun onDeviceDetached(deviceId: String) {
    // The second test is true whenever any stream is tracked, whatever its device. In that case
    // every stream, not just this device's, is cancelled along with the active copy job. Setting
    // the flag first lets a copy already inside its read loop stop on its next chunk.
    if (currentDeviceId == deviceId || hasActiveStreams(deviceId)) {
      deviceDisconnected = true
      cancelActiveJob()
      cancelAllStreams()
    }
  }

  /**
   * Must run before a new batch of copies; otherwise a flag left over from an earlier detach
   * aborts the first chunk.
   */
  private fun resetDisconnected() {
    deviceDisconnected = false
  }

  /**
   * 复制单个设备文件到应用缓存目录。
   * - [deviceId] 设备唯一标识。
   * - [path] 文件路径或 content:// Uri。
   * - [deviceName] 设备名称。
   * - [pathMappings] 路径映射，命中时使用映射后的路径。
   * - [onProgress] 复制进度回调。
   *
   * 出参: 复制结果事件
   */
  suspend fun queryDirectoryAsync(
      deviceId: String,
      path: String,
      deviceName: String? = null,
      pathMappings: Map<String, String> = emptyMap(),
      onProgress: (Map<String, Any>) -> Unit,
  ): Map<String, Any> =
      withContext(Dispatchers.IO) {
        // Copies one source into the cache folder, despite the name. Recording the device here
        // lets a later onDeviceDetached for the same id stop this copy.
        currentDeviceId = deviceId
        // A mapping whose value is blank after trimming is ignored, and the original path is used.
        val sourcePath = resolveMappedPath(path, pathMappings)
        val fileName =
            try {
              resolveName(sourcePath)
            } catch (e: Exception) {
              sourcePath.substringAfterLast('/')
            }
        try {
          // Sits inside the try so that a name resolving outside the cache folder becomes an
          // "error" event with a mapped code instead of an exception.
          val destination = cacheFileFor(fileName)
          if (sourcePath.startsWith("content://")) {
            val uri = Uri.parse(sourcePath)
            // querySize returns 0 when the provider reports no size, so bytesTotal can stay 0
            // while bytesCopied grows.
            val totalBytes = querySize(uri)
            copyStreamToFile(uri, destination, totalBytes) { copied ->
              onProgress(
                  buildProgressEvent(
                      path, fileName, "copying", bytesCopied = copied, totalBytes = totalBytes))
            }
          } else {
            val source = File(sourcePath)
            // Throws FileNotFoundException or FileCorruptedException before the destination file
            // is created.
            validateFile(source)
            val totalBytes = source.length()
            copyFileWithProgress(source, destination) { copied ->
              onProgress(
                  buildProgressEvent(
                      path, fileName, "copying", bytesCopied = copied, totalBytes = totalBytes))
            }
          }
          // The final size is read from the written cache file, so it reflects the bytes actually
          // copied rather than the reported source size.
          val size = destination.length()
          // This completed event, like the error event below, is passed to onProgress through also
          // before being returned, so the callback always sees the final event.
          buildProgressEvent(
              path,
              fileName,
              "completed",
              bytesCopied = size,
              totalBytes = size,
              cachePath = destination.absolutePath,
              fileSize = size,
              mimeType = guessMimeType(fileName),
          )
        } catch (e: Exception) {
          // Any failure, including DeviceDisconnectedException from a copy loop, becomes an
          // "error" event whose errorCode comes from FileErrorMapper.
          buildProgressEvent(
              path,
              fileName,
              "error",
              errorMessage = e.message ?: "Unknown error",
              errorCode = FileErrorMapper.INSTANCE.toErrorCode(e),
          )
        }.also(onProgress)
      }

  /**
   * 复制多个设备文件到应用缓存目录。
   * - [files] 文件路径或 content:// Uri 列表。
   * - [deviceId] 设备唯一标识。
   * - [deviceName] 设备名称。
   * - [pathMappings] 路径映射，命中时使用映射后的路径。
   * - [onProgress] 复制进度回调。
   *
   * 出参: 复制结果汇总
   */
  suspend fun queryListAsync(
      files: List<String>,
      deviceId: String,
      deviceName: String? = null,
      pathMappings: Map<String, String> = emptyMap(),
      onProgress: (Map<String, Any>) -> Unit,
  ): Map<String, Any> =
      withContext(Dispatchers.IO) {
        // Clears a stale disconnect flag once per batch. A detach during the batch then stops the
        // remaining files, because nothing clears the flag again.
        resetDisconnected()
        val startedAt = nowMillis()
        val results = mutableListOf<Map<String, Any>>()
        for (path in files) {
          // Files after a detach are neither copied nor reported, so results holds only the files
          // that were attempted.
          if (deviceDisconnected) break
          results.add(queryDirectoryAsync(deviceId, path, deviceName, pathMappings, onProgress))
        }
        // Error events carry bytesCopied 0, so the sum covers completed copies only. For example,
        // two 3 MB files and one failed file give 6 MB.
        val copiedBytes = results.sumOf { (it["bytesCopied"] as? Long) ?: 0L }
        val elapsed = nowMillis() - startedAt
        logCopyPerf(
            "files=${files.size}, bytes=$copiedBytes, elapsedMs=$elapsed, speed=${formatSpeedMbps(copiedBytes, elapsed)}")
        // Uses the same keys as buildErrorInfo, without error and errorCode; deviceName defaults
        // to "Unknown".
        mapOf(
            "files" to results,
            "deviceId" to deviceId,
            "deviceName" to (deviceName ?: "Unknown"),
            "timestamp" to formatIsoTime(nowMillis()),
            "totalSize" to copiedBytes,
        )
      }

  // File operations
  suspend fun countDirectoryMatches(path: String, filter: Map<String, Any?>?): Int =
      withContext(Dispatchers.IO) {
        // Counts the entries produced by streamDirectory, i.e. one level of path minus excluded
        // directories.
        var totalCount = 0
        var emittedBatches = 0
        streamDirectory(path, filter).collect { batch ->
          emittedBatches++
          totalCount += batch.size
        }
        totalCount
      }

  /**
   * Clearing the field after cancelling makes a second call a no-op; the cancelled job is not
   * awaited.
   */
  fun cancelActiveJob() {
    activeJob?.cancel()
    activeJob = null
  }

  /**
   * Removal does not wait for the job to finish. The completion handler from registerStream then
   * finds nothing to remove.
   */
  fun cancelStream(streamId: String) {
    streamJobs[streamId]?.cancel()
    streamJobs.remove(streamId)
    streamPaths.remove(streamId)
  }

  /**
   * Picks streams whose stored string equals deviceId. The ids are collected into a list first, so
   * the maps are not changed while they are being filtered.
   */
  fun cancelStreamsForDevice(deviceId: String) {
    if (deviceId.isBlank()) return
    streamPaths.entries.filter { it.value == deviceId }.map { it.key }.forEach { streamId ->
      streamJobs[streamId]?.cancel()
      streamJobs.remove(streamId)
      streamPaths.remove(streamId)
    }
  }

  /**
   * Registering an id again cancels the job it held before. The completion handler uses
   * remove(key, value), so an older job finishing after it was replaced does not drop the newer
   * job's entries.
   */
  fun registerStream(streamId: String, streamJob: Job, path: String? = null) {
    streamJobs[streamId]?.cancel()
    streamJobs[streamId] = streamJob
    // A null or blank path clears any path left by an earlier registration of the same id.
    if (path?.isBlank() == false) {
      streamPaths[streamId] = path
    } else {
      streamPaths.remove(streamId)
    }
    streamJob.invokeOnCompletion { _ ->
      if (streamJobs.remove(streamId, streamJob)) {
        streamPaths.remove(streamId)
      }
    }
  }

  /**
   * Resets the copy state (active job, current device, disconnect flag) whether or not deletion
   * succeeded. A null or missing file only resets the state, and deleteRecursively also removes a
   * directory.
   */
  fun deleteCacheFile(file: File?) {
    try {
      if (file != null && file.exists()) {
        file.deleteRecursively()
      }
    } catch (e: Exception) {}
    activeJob = null
    currentDeviceId = null
    deviceDisconnected = false
  }

  /**
   * 清理当前应用缓存目录下的 USB 缓存文件，并清除缩略图缓存。
   * - [expireBefore] 判定“过期缓存”的时间阈值；早于该时间修改的文件会被删除，为空时清空整个缓存目录。
   */
  suspend fun clearCache(expireBefore: Long?): Unit =
      withContext(Dispatchers.IO) {
        // Thumbnail caches are cleared first, even when the USB cache folder is absent.
        ThumbnailUtils2.INSTANCE.clearCaches()
        // cacheDir creates the folder if it is missing, so the exists check below fails only when
        // creation failed.
        val cacheRoot = cacheDir()
        if (!cacheRoot.exists()) return@withContext
        if (expireBefore == null) {
          // Deleting and then recreating keeps the folder present for later cacheFileFor calls.
          cacheRoot.deleteRecursively()
          cacheRoot.mkdirs()
        } else {
          // Only top-level children are compared by lastModified, so an old subfolder is removed
          // whole, including newer files inside it. For example, expireBefore = now - 86 400 000
          // removes entries last modified more than a day ago.
          cacheRoot.listFiles()?.forEach { child ->
            if (child.lastModified() < expireBefore) {
              child.deleteRecursively()
            }
          }
        }
      }

  /**
   * Walks the tree breadth first with an explicit queue instead of recursion, so stack depth does
   * not grow with the tree. Accepted entries are emitted in batches of 50, plus one final partial
   * batch. Each queue item carries its depth and the name of the root child it lies under, which
   * stats uses to group counts per top-level folder.
   */
  private fun scanDirectoryFlow(
      directory: File,
      filter: FileFilter,
      maxDepth: Int,
      stats: DirectScanTraceStats? = null,
  ): Flow<List<File>> =
      flow {
            val pending = ArrayDeque<Triple<File, Int, String?>>()
            // The root has depth 0 and no top-level name, so entries directly under it are
            // recorded as "(root)".
            pending.addLast(Triple(directory, 0, null))
            val batch = mutableListOf<File>()
            while (pending.isNotEmpty()) {
              // For example, root/DCIM/sub/a.jpg is recorded under "DCIM": topLevelName is fixed
              // when DCIM is queued and is inherited by everything below it.
              val (current, depth, topLevelName) = pending.removeFirst()
              val entries = listFilesSafe(current, "scanDirectoryFlow depth=$depth", stats) ?: continue
              logExtensionCounts(current, depth, entries, filter)
              for (entry in entries) {
                if (stats != null) stats.discoveredEntryCount += 1
                if (entry.isDirectory) {
                  if (entry.name.lowercase() in EXCLUDED_DIRECTORIES) {
                    if (stats != null) stats.excludedDirectoryCount += 1
                    continue
                  }
                  // Directories at depth == maxDepth are still offered to the filter below but are
                  // not descended. With maxDepth 1, the scan reaches root/DCIM/x but not
                  // root/DCIM/x/y.
                  if (depth < maxDepth) {
                    pending.addLast(Triple(entry, depth + 1, topLevelName ?: entry.name))
                  } else if (stats != null) {
                    stats.maxDepthSkippedDirectoryCount += 1
                  }
                }
                val matched = filter.accepts(entry)
                stats?.recordEntry(topLevelName, matched)
                if (!matched) continue
                if (stats != null) stats.matchedEntryCount += 1
                batch.add(entry)
                if (batch.size >= STREAM_BATCH_SIZE) {
                  // A copy is emitted because batch is cleared and reused right afterwards.
                  emit(batch.toList())
                  if (stats != null) {
                    stats.emittedBatchCount += 1
                    stats.emittedFileCount += batch.size
                  }
                  batch.clear()
                }
              }
            }
            // Flushes the remainder; for example, 120 matches give 50, 50, and then 20 here.
            if (batch.isNotEmpty()) {
              emit(batch.toList())
              if (stats != null) {
                stats.emittedBatchCount += 1
                stats.emittedFileCount += batch.size
              }
            }
          }
          .flowOn(Dispatchers.IO)

  /**
   * Mutable counters filled during one direct scan and rendered as a single line by toSummary. The
   * same instance is passed by reference to every listing call of that scan.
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
      val topLevelDiscoveredEntryCount: LinkedHashMap<String, Int> = linkedMapOf(),
      val topLevelMatchedEntryCount: LinkedHashMap<String, Int> = linkedMapOf(),
  ) {
    private fun incrementCount(target: LinkedHashMap<String, Int>, key: String) {
      target[key] = (target[key] ?: 0) + 1
    }

    // Counts every entry under its top-level folder, and counts matched entries a second time in
    // the matched map; a null name maps to "(root)".
    fun recordEntry(topLevelName: String?, matched: Boolean) {
      val key = topLevelName ?: "(root)"
      incrementCount(topLevelDiscoveredEntryCount, key)
      if (matched) {
        incrementCount(topLevelMatchedEntryCount, key)
      }
    }

    // Sorts by count, largest first, so {Music=3, DCIM=120} prints as "DCIM=120, Music=3"; an
    // empty map prints "none".
    private fun formatTopLevel(target: LinkedHashMap<String, Int>): String {
      if (target.isEmpty()) return "none"
      return target.entries
          .sortedByDescending { it.value }
          .joinToString(", ") { "${it.key}=${it.value}" }
    }

    // Produces one comma-separated line such as "dirsVisited=3, listFilesSuccess=3, ...,
    // topLevelMatched=[DCIM=40]".
    fun toSummary(): String {
      return buildString {
            append("dirsVisited=")
            append(directoriesVisited)
            append(", ")
            append("listFilesSuccess=")
            append(listFilesSuccessCount)
            append(", ")
            append("listFilesNull=")
            append(listFilesNullCount)
            append(", ")
            append("listFilesSecurityException=")
            append(listFilesSecurityExceptionCount)
            append(", ")
            append("listFilesOtherError=")
            append(listFilesOtherErrorCount)
            append(", ")
            append("discoveredEntries=")
            append(discoveredEntryCount)
            append(", ")
            append("excludedDirs=")
            append(excludedDirectoryCount)
            append(", ")
            append("maxDepthSkippedDirs=")
            append(maxDepthSkippedDirectoryCount)
            append(", ")
            append("matchedEntries=")
            append(matchedEntryCount)
            append(", ")
            append("emittedBatches=")
            append(emittedBatchCount)
            append(", ")
            append("emittedFiles=")
            append(emittedFileCount)
            append(", ")
            append("topLevelDiscovered=[")
            append(formatTopLevel(topLevelDiscoveredEntryCount))
            append("], ")
            append("topLevelMatched=[")
            append(formatTopLevel(topLevelMatchedEntryCount))
            append("]")
          }
          .toString()
    }
  }

  /**
   * Directories up to depth 2 are always tallied, and deeper ones only with 200 or more entries.
   * The tally counts plain files the filter rejected, keyed by lower-case extension or "(no_ext)".
   */
  private fun logExtensionCounts(directory: File, depth: Int, files: Array<File>, filter: FileFilter) {
    val shouldLog = depth <= SCAN_MAX_DEPTH || files.size >= EXTENSION_LOG_MIN_FILES
    if (!shouldLog) return
    val counts = linkedMapOf<String, Int>()
    files.forEach { file ->
      if (filter.accepts(file) || !file.isFile) return@forEach
      val ext = file.extension.lowercase()
      val key = if (ext.isEmpty()) "(no_ext)" else ext
      counts[key] = (counts[key] ?: 0) + 1
    }
    if (counts.isNotEmpty()) {
      counts.entries.sortedByDescending { it.value }.take(8).joinToString(", ") { "${it.key}=${it.value}" }
    }
  }

  /**
   * Sorts the names and keeps three from each end: a, b, c, d, e give "first=a|b|c;last=c|d|e".
   * With three or fewer names, both parts list the same names.
   */
  private fun summarizeFileNames(files: Array<File>): String {
    if (files.isEmpty()) return "none"
    val names = files.map { it.name }.sorted()
    val first = names.take(3)
    val last = names.takeLast(3)
    val firstStr = first.joinToString("|")
    val lastStr = last.joinToString("|")
    return "first=$firstStr;last=$lastStr"
  }

  private fun nowMillis(): Long = System.currentTimeMillis()

  private fun formatSpeedMbps(bytes: Long, elapsedMs: Long): String {
    if (bytes <= 0 || elapsedMs <= 0) return "n/a"
    val mbps = bytes * 1000.0 / elapsedMs / 1024.0 / 1024.0
    return String.format(Locale.US, "%.2fMB/s", mbps)
  }

  private fun logCopyPerf(message: String) {
    PhotoPickerLog.instance.debug("FileOperationManager", "copyFilesToCache.perf $message")
  }

  /**
   * Hashes the sorted names, each followed by a zero byte, so {"ab","c"} and {"a","bc"} feed
   * different bytes. Keeps the first 12 hex characters; any failure yields "digest_failed".
   */
  private fun digestFileNames(files: Array<File>): String {
    return try {
      val md = MessageDigest.getInstance("MD5")
      files.map { it.name }.sorted().forEach { name ->
        md.update(name.toByteArray(Charsets.UTF_8))
        md.update(0.toByte())
      }
      val digest = md.digest().joinToString("") { b -> "%02x".format(b) }
      digest.take(12)
    } catch (e: Exception) {
      "digest_failed"
    }
  }

  /**
   * Lists the directory through java.nio's DirectoryStream, which use closes even on failure.
   * After logging a SecurityException or any other error it returns null, so the caller keeps its
   * listFiles result.
   */
  private fun listFilesNio(dir: File, logLabel: String): Array<File>? {
    return try {
      val stream = Files.newDirectoryStream(dir.toPath())
      stream.use { ds ->
        val result = mutableListOf<File>()
        ds.forEach { result.add(it.toFile()) }
        result.toTypedArray()
      }
    } catch (e: SecurityException) {
      PhotoPickerLog.instance.warn(
          "FileOperationManager",
          "$logLabel: nio enumeration security exception, path=${dir.absolutePath}, message=${e.message}",
      )
      null
    } catch (e: Exception) {
      PhotoPickerLog.instance.warn(
          "FileOperationManager",
          "$logLabel: nio enumeration failed, path=${dir.absolutePath}, message=${e.message}",
      )
      null
    }
  }

  /** 外置存储上的大目录额外用 NIO 枚举一次，按文件名合并两份结果。 */
  private fun mergeNioEntries(directory: File, files: Array<File>, logLabel: String): Array<File> {
    // Names found by both listings keep their position from listFiles but take the NIO File
    // object. Names that only NIO returned are appended after them.
    if (!shouldUseNioFallback(directory, files)) return files
    val nioFiles = listFilesNio(directory, logLabel) ?: return files
    val merged = linkedMapOf<String, File>()
    files.forEach { merged[it.name] = it }
    nioFiles.forEach { merged[it.name] = it }
    return merged.values.toTypedArray()
  }

  /**
   * Applies only to paths under /storage/ outside /storage/emulated/ that have at least 2000
   * listFiles entries. For example, /storage/ABCD-1234/DCIM with 2500 files qualifies, while
   * /storage/emulated/0/DCIM never does.
   */
  private fun shouldUseNioFallback(directory: File, files: Array<File>): Boolean {
    val absolutePath = directory.absolutePath
    return absolutePath.startsWith("/storage/") &&
        !absolutePath.startsWith("/storage/emulated/") &&
        files.size >= NIO_FALLBACK_MIN_ENTRIES
  }

  /**
   * Returns null instead of throwing when listing fails, and counts each outcome in stats: a null
   * listFiles result, a SecurityException and any other exception each have their own counter.
   * Passing countVisit false skips the visit counter when the same directory is listed again.
   */
  private fun listFilesSafe(
      directory: File,
      logLabel: String,
      stats: DirectScanTraceStats? = null,
      countVisit: Boolean = true,
  ): Array<File>? {
    if (countVisit && stats != null) {
      stats.directoriesVisited += 1
    }
    return try {
      val listed = directory.listFiles()
      if (listed == null) {
        if (stats != null) stats.listFilesNullCount += 1
      } else if (stats != null) {
        stats.listFilesSuccessCount += 1
      }
      // The NIO merge runs only after a successful listing.
      listed?.let { mergeNioEntries(directory, it, logLabel) }
    } catch (e: SecurityException) {
      if (stats != null) stats.listFilesSecurityExceptionCount += 1
      PhotoPickerLog.instance.warn(
          "FileOperationManager",
          "$logLabel: listFiles security exception, path=${directory.absolutePath}, message=${e.message}",
      )
      null
    } catch (e: Exception) {
      if (stats != null) stats.listFilesOtherErrorCount += 1
      PhotoPickerLog.instance.warn(
          "FileOperationManager",
          "$logLabel: listFiles failed, path=${directory.absolutePath}, message=${e.message}",
      )
      null
    }
  }

  /**
   * Returns a flat, depth-first list of every entry, directories included, down to maxDepth,
   * skipping excluded directories together with their subtrees.
   */
  internal fun collectFiles(directory: File, filter: FileFilter, maxDepth: Int, depth: Int = 0): List<File> {
    return collectFilesRecursivelyInternal(directory, filter, maxDepth, depth)
  }

  /**
   * Each directory's children follow it directly, e.g. [A, A/x, B]. A directory that cannot be
   * listed adds no children but still appears in its parent's list.
   */
  private fun collectFilesRecursivelyInternal(
      directory: File,
      filter: FileFilter,
      maxDepth: Int,
      depth: Int = 0,
  ): List<File> {
    // Guards callers that pass a depth already beyond maxDepth.
    if (depth > maxDepth) return emptyList()
    val result = mutableListOf<File>()
    val entries =
        listFilesSafe(directory, "collectFilesRecursivelyInternal depth=$depth") ?: return emptyList()
    for (entry in entries) {
      if (entry.isDirectory && entry.name.lowercase() in EXCLUDED_DIRECTORIES) continue
      result.add(entry)
      if (entry.isDirectory && depth < maxDepth) {
        result.addAll(collectFilesRecursivelyInternal(entry, filter, maxDepth, depth + 1))
      }
    }
    return result
  }

  /**
   * Sort keys are name (lower-case), size, type (MIME), captureDate and modifiedAt (modifiedDate
   * in millis); any other key returns entries unchanged. Missing or mistyped values become null,
   * which compareBy places first in ascending order and last when reversed.
   */
  private fun sortEntries(
      entries: List<Map<String, Any?>>,
      sortBy: String,
      ascending: Boolean,
  ): List<Map<String, Any?>> {
    val comparator: Comparator<Map<String, Any?>> =
        when (sortBy) {
          "name" -> compareBy { (it["name"] as? String)?.lowercase() }
          "size" -> compareBy { it["size"] as? Long }
          "type" -> compareBy { it["mimeType"] as? String }
          "captureDate" ->
              compareBy { entry ->
                val captureDate = entry["captureDate"] as? String
                // Entries without an EXIF date are keyed by their modified time, formatted in
                // EXIF's fixed-width "yyyy:MM:dd HH:mm:ss" pattern. Both kinds of entry then
                // compare as strings of the same shape, whose order follows time order.
                if (captureDate.isNullOrEmpty()) {
                  formatExifTime(entry["modifiedDate"] as? Long ?: 0L)
                } else {
                  captureDate
                }
              }
          "modifiedAt" -> compareBy { it["modifiedDate"] as? Long }
          else -> return entries
        }
    // Descending order reverses the whole comparator, nulls included.
    return if (ascending) entries.sortedWith(comparator) else entries.sortedWith(comparator.reversed())
  }

  /**
   * With no mapping, or one that is blank after trimming, the original key is kept; otherwise the
   * trimmed mapped value is used.
   */
  private fun resolveMappedPath(key: String, pathMappings: Map<String, String>): String {
    val value = pathMappings[key]?.trim()
    return if (value.isNullOrEmpty()) key else value
  }

  /**
   * Returns false for names without a dot or ending in one. Otherwise it checks the lower-case
   * extension against this list plus the registry's extra extensions.
   */
  private fun isSupportedExtension(name: String): Boolean {
    val ext = name.substringAfterLast('.', "").lowercase()
    if (ext.isEmpty() || name.lowercase() == ext) return false
    return RawFormatRegistry.instance
        .withExtraExtensions(
            setOf(
                "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "svg", "ico", "mp4", "mov",
                "avi", "mkv", "wmv", "flv", "webm", "m4v", "3gp", "ts", "mp3", "wav", "aac", "flac",
                "m4a", "ogg", "wma", "opus", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt",
                "rtf", "csv", "zip", "rar", "7z", "tar", "gz", "bz2", "json", "xml", "html", "htm",
                "css", "js", "ts", "py", "java", "kt", "swift", "c", "cpp", "h", "hpp", "md", "yaml",
                "yml", "ini", "conf", "log", "apk", "ipa", "exe", "dll", "so", "bin", "dat", "db",
                "sqlite"))
        .contains(ext)
  }

  // Unified file info building
  /**
   * 构建单个文件条目结构。
   * - [file] 待描述的文件对象。
   * - [scanFast] 为 true 时跳过 EXIF 读取。
   */
  internal fun buildFileEntry(file: File, scanFast: Boolean = false): Map<String, Any?> {
    // An entry that is neither a file nor a directory is classified by its name: "clip.mp4" counts
    // as a file, while "Photos" or a name with an extension outside the list counts as a
    // directory.
    val isDirectory =
        when {
          file.isDirectory -> true
          file.isFile -> false
          else -> !isSupportedExtension(file.name)
        }
    // Size is 0 for directories and for any entry that is not a plain file.
    val size = if (file.isFile) file.length() else 0L
    val modified = file.lastModified()
    val mimeType = if (isDirectory) "inode/directory" else guessMimeType(file.name)
    val extension =
        if (isDirectory) {
          null
        } else {
          val value = file.extension.lowercase()
          if (value.isEmpty()) null else value
        }
    // EXIF is read only for image MIME types. Extensions the registry reports as RAW get flag 1
    // even in fast mode, because that check comes before scanFast; skipped reads get flag 0.
    val shouldReadExif = !isDirectory && mimeType.isImageMime()
    val (captureDateTime, width, height, exifState) =
        if (!shouldReadExif) {
          ExifResult(null, null, null, 0)
        } else if (extension != null && RawFormatRegistry.instance.isRawExtension(extension)) {
          ExifResult(null, null, null, 1)
        } else if (scanFast) {
          ExifResult(null, null, null, 0)
        } else {
          extractExifInfo(file)
        }
    // Paths under /storage/<volume>/ yield that volume name and the remainder; other paths give
    // null and the full path. For example, "/storage/1234-ABCD/DCIM/a.jpg" gives "1234-ABCD" and
    // "DCIM/a.jpg".
    val volumeId = file.absolutePath.volumeIdFromPath()
    val relativePath = file.absolutePath.relativePathAfterVolume()
    // Built from the volume, relative path, capture date (empty when unknown) and size. Moving a
    // file to another folder or volume changes the fingerprint, but a change to its modified time
    // alone does not.
    val fingerprint =
        buildFingerprint(volumeId, relativePath, captureDateTime.orEmpty(), size)
    // "flag" holds ExifResult.flag, "captureDate" is the raw EXIF string or null, and
    // "modifiedDate" is epoch millis from lastModified.
    return mapOf(
        "path" to file.absolutePath,
        "name" to file.name,
        "isDirectory" to isDirectory,
        "size" to size,
        "modifiedDate" to modified,
        "mimeType" to mimeType,
        "extension" to extension,
        "isHidden" to file.isHidden,
        "fingerprint" to fingerprint,
        "volumeId" to volumeId,
        "captureDate" to captureDateTime,
        "imageWidth" to width,
        "imageHeight" to height,
        "flag" to exifState,
    )
  }

  /**
   * Delegates to MimeTypeUtilKt.resolveMimeType; buildFileEntry uses an "image/" prefix in the
   * result to decide whether to read EXIF.
   */
  private fun guessMimeType(name: String): String {
    return MimeTypeUtilKt.resolveMimeType(name)
  }

  private fun String.isImageMime() = startsWith("image/")

  /**
   * flag is 1 when metadata was not read (RAW extensions, or names
   * MediaTypeChecker.isSupportedFile accepts) or when decoding failed with an unsupported-format
   * or invalid-image message; otherwise it is 0.
   */
  data class ExifResult(
      val captureDate: String?,
      val imageWidth: Int?,
      val imageHeight: Int?,
      val flag: Int,
  )

  /**
   * Takes the capture date from DateTimeOriginal, then DateTimeDigitized, then DateTime. Width and
   * height come from the EXIF tags when both are positive; otherwise ImageDecoder and then a
   * bounds-only BitmapFactory decode are tried. The two are swapped for the four orientations that
   * turn the image by 90 degrees.
   */
  private fun extractExifInfo(file: File): ExifResult {
    return try {
      // Names that MediaTypeChecker.isSupportedFile accepts return flag 1 without the file being
      // opened.
      if (MediaTypeChecker.INSTANCE.isSupportedFile(file.name)) {
        return ExifResult(null, null, null, 1)
      }
      val exifInterface = ExifInterface(file.absolutePath)
      val mimeType = guessMimeType(file.name)
      val captureDateTimeStr =
          exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
              ?: exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
              ?: exifInterface.getAttribute(ExifInterface.TAG_DATETIME)

      var exifWidth: Int? =
          exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0).takeIf { it > 0 }
      var exifHeight: Int? =
          exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0).takeIf { it > 0 }
      val orientation =
          exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
      if (exifWidth == null || exifHeight == null) {
        // ImageDecoder is tried only when MediaTypeChecker.isImageMimeType rejects the MIME type.
        // A failure there is logged, and the BitmapFactory step still runs.
        if (!MediaTypeChecker.INSTANCE.isImageMimeType(mimeType)) {
          try {
            val source = ImageDecoder.createSource(file)
            ImageDecoder.decodeDrawable(source) { _, info, _ ->
              exifWidth = info.size.width
              exifHeight = info.size.height
            }
          } catch (e: Exception) {
            PhotoPickerLog.instance.warn(
                "FileOperationManager",
                "ImageDecoder failed for ${file.name}: ${e.message}",
            )
          }
        }

        if (exifWidth == null || exifHeight == null) {
          // inJustDecodeBounds reads only the header into outWidth/outHeight without allocating
          // pixels; a non-positive result leaves the dimensions null.
          val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(file.absolutePath, opts)
          if (opts.outWidth > 0 && opts.outHeight > 0) {
            exifWidth = opts.outWidth
            exifHeight = opts.outHeight
          } else {
            PhotoPickerLog.instance.warn(
                "FileOperationManager",
                "BitmapFactory failed to get dimensions for ${file.name}",
            )
          }
        }
      }

      // ROTATE_90, ROTATE_270, TRANSPOSE and TRANSVERSE all swap the axes, so a 4000x3000 image
      // tagged ROTATE_90 is reported as 3000x4000.
      val isSwapped =
          orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
              orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
              orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
              orientation == ExifInterface.ORIENTATION_TRANSVERSE

      if (isSwapped && exifWidth != null && exifHeight != null) {
        val temp = exifWidth
        exifWidth = exifHeight
        exifHeight = temp
      }
      ExifResult(captureDateTimeStr, exifWidth, exifHeight, 0)
    } catch (e: Exception) {
      PhotoPickerLog.instance.error(
          "FileOperationManager",
          "extractExifInfo failed for ${file.name}: ${e.message}",
      )
      // An exception whose message mentions "unsupported image format" or "Invalid image"
      // (ignoring case) sets flag 1. Any other failure returns flag 0 with no date or size.
      val msg = e.message ?: ""
      val flaged = msg.contains("unsupported image format", ignoreCase = true) || msg.contains("Invalid image", ignoreCase = true)
      ExifResult(null, null, null, if (flaged) 1 else 0)
    }
  }

  /**
   * Captures the first segment after /storage/, e.g. "emulated" for "/storage/emulated/0/a.jpg";
   * paths elsewhere give null.
   */
  private fun String.volumeIdFromPath(): String? {
    val regex = Regex("^/storage/([^/]+)")
    return regex.find(this)?.groupValues?.getOrNull(1)
  }

  /**
   * Returns everything after /storage/<volume>/, e.g. "0/a.jpg" for "/storage/emulated/0/a.jpg",
   * or the whole path when it does not match.
   */
  private fun String.relativePathAfterVolume(): String {
    val regex = Regex("^/storage/[^/]+/(.+)$")
    return regex.find(this)?.groupValues?.getOrNull(1) ?: this
  }

  /**
   * Returns the lower-case hex MD5 (32 characters) of "volumeId:relativePath:captureDate:size",
   * with empty strings for a null volume or a missing date. For example, a 1024-byte
   * "/sdcard/a.jpg" with no date hashes ":/sdcard/a.jpg::1024".
   */
  private fun buildFingerprint(
      volumeId: String?,
      relativePath: String,
      captureDate: String,
      size: Long,
  ): String {
    val base = buildString {
      append(volumeId ?: "")
      append(':')
      append(relativePath)
      append(':')
      append(captureDate)
      append(':')
      append(size)
    }
    val digest = MessageDigest.getInstance("MD5").digest(base.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { byte -> "%02x".format(byte) }
  }

  /**
   * Creates the folder on every call if it is missing, so callers can write into it directly; a
   * failed mkdirs is not reported here.
   */
  private fun cacheDir(): File {
    return File(context.cacheDir, CACHE_DIR_NAME).apply { if (!exists()) mkdirs() }
  }

  private fun cacheFileFor(fileName: String): File {
    val root = cacheDir()
    val destination = File(root, fileName)
    // Comparing canonical parents rejects names that would land outside the folder, such as "../x"
    // or "sub/x.jpg", with an IOException.
    if (destination.canonicalFile.parentFile != root.canonicalFile) {
      throw IOException("Invalid file name: $fileName")
    }
    return uniqueCacheFile(root, destination)
  }

  /**
   * Appends _1, _2, and so on before the extension until the name is free: "photo.jpg" becomes
   * "photo_1.jpg", then "photo_2.jpg", and "notes" becomes "notes_1". No file is created here.
   */
  private fun uniqueCacheFile(root: File, destination: File): File {
    val suffix = if (destination.extension.isEmpty()) "" else ".${destination.extension}"
    var candidate = destination
    var index = 1
    while (candidate.exists()) {
      candidate = File(root, "${destination.nameWithoutExtension}_$index$suffix")
      index++
    }
    return candidate
  }

  /**
   * 解析用于缓存输出命名的文件名。
   * - [source] content:// Uri 字符串或本地文件路径。
   *
   * 入参: String
   * 出参: String
   */
  private fun resolveName(source: String): String {
    // Takes DISPLAY_NAME from the first cursor row. A null cursor, no row or a null value falls
    // back to the last Uri segment; plain paths use File.name.
    return when {
      source.startsWith("content://") -> {
        val uri = Uri.parse(source)
        context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: source.substringAfterLast('/')
      }
      else -> File(source).name
    }
  }

  /**
   * 查询以字节为单位的文件大小。
   * - [uri] content:// Uri。
   *
   * 入参: Uri
   * 出参: Long
   */
  private fun querySize(uri: Uri): Long {
    // Returns the SIZE column of the first row; no cursor or no row gives 0, which callers treat
    // as an unknown total.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor
      ->
      if (cursor.moveToFirst()) return cursor.getLong(0)
    }
    return 0L
  }

  /**
   * Streams the Uri into destination in BUFFER_SIZE chunks, reporting the running total after
   * every chunk, without the percent throttling of copyFileWithProgress. Both streams are closed
   * by use, including when the disconnect exception is thrown.
   */
  internal fun copyStreamToFile(
      uri: Uri,
      destination: File,
      fileSize: Long,
      onBytesCopied: (Long) -> Unit,
  ) {
    // openInputStream may return null, hence the explicit IOException inside use.
    context.contentResolver.openInputStream(uri).use { input ->
      if (input == null) throw IOException("Cannot open input stream for URI: $uri")
      FileOutputStream(destination).use { output ->
        val buffer = ByteArray(BUFFER_SIZE)
        var bytesRead: Int
        var totalBytesRead = 0L
        while (input.read(buffer).also { bytesRead = it } >= 0) {
          // Checked after each read, so a detach stops the copy within one more chunk; the bytes
          // written so far remain in destination.
          if (deviceDisconnected) {
            throw DeviceDisconnectedException("USB device disconnected during file copy")
          }
          output.write(buffer, 0, bytesRead)
          totalBytesRead += bytesRead
          onBytesCopied(totalBytesRead)
        }
      }
    }
  }

  /**
   * The callback fires only when the whole-number percent changes, at most about 101 times. For
   * example, a 1 000 000-byte file fires on its first 8192-byte chunk (0%) and then only on chunks
   * that cross a percent boundary. The call after the loop repeats the final total so listeners
   * always see it; an empty source produces no call at all.
   */
  internal fun copyFileWithProgress(source: File, destination: File, onBytesCopied: (Long) -> Unit) {
    val totalSize = source.length()
    source.inputStream().use { input ->
      destination.outputStream().use { output ->
        val buffer = ByteArray(BUFFER_SIZE)
        var bytesRead: Int
        var totalBytesRead = 0L
        var lastPercent = -1
        while (input.read(buffer).also { bytesRead = it } >= 0) {
          if (deviceDisconnected) {
            throw DeviceDisconnectedException("USB device disconnected during file copy")
          }
          output.write(buffer, 0, bytesRead)
          totalBytesRead += bytesRead
          // When the source length is 0 the percent stays 0, so inside the loop only the first
          // chunk fires.
          val progress = if (totalSize > 0) ((totalBytesRead * 100) / totalSize).toInt() else 0
          if (progress != lastPercent) {
            lastPercent = progress
            onBytesCopied(totalBytesRead)
          }
        }
        if (totalBytesRead > 0) {
          onBytesCopied(totalBytesRead)
        }
      }
    }
  }

  /**
   * Throws FileNotFoundException when the file is missing, and FileCorruptedException when it is
   * unreadable or when opening or reading the first byte of a non-empty file fails. Empty files
   * pass, and directories skip the read test.
   */
  internal fun validateFile(file: File) {
    if (!file.exists()) {
      throw FileNotFoundException("File not found: ${file.absolutePath}")
    }
    if (!file.canRead()) {
      throw FileCorruptedException("File is not readable: ${file.absolutePath}")
    }
    if (file.isFile) {
      try {
        FileInputStream(file).use { input ->
          val buffer = ByteArray(1)
          val hasContent = file.length() == 0L || input.read(buffer) >= 0
          if (!hasContent) {
            throw FileCorruptedException("Unable to read file content: ${file.absolutePath}")
          }
        }
      } catch (ex: IOException) {
        throw FileCorruptedException(
            "File appears corrupted or inaccessible: ${file.absolutePath} - ${ex.message}",
        )
      }
    }
  }

  /**
   * StatFs throws IllegalArgumentException for a path it cannot stat; that, like a zero block
   * count, becomes UnsupportedFileSystemException. The only value ever returned is "supported".
   */
  fun checkFileSystem(path: String): String {
    return try {
      val stat = StatFs(path)
      if (stat.blockCountLong <= 0) {
        throw UnsupportedFileSystemException("Cannot access file system at path: $path")
      }
      "supported"
    } catch (ex: IllegalArgumentException) {
      throw UnsupportedFileSystemException("Unsupported or inaccessible file system at path: $path")
    }
  }

  /**
   * Formats in UTC with millisecond precision and a literal Z. A new SimpleDateFormat is built on
   * each call, since the class is not thread-safe.
   */
  internal fun formatIsoTime(epochMillis: Long): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(epochMillis))
  }

  /**
   * Uses the device's default time zone, unlike formatIsoTime, to match EXIF date strings, which
   * carry no zone.
   */
  private fun formatExifTime(epochMillis: Long): String {
    val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
    return format.format(Date(epochMillis))
  }

  /**
   * cachePath, fileSize and mimeType are added only when status is "completed" and cachePath is
   * non-null; errorMessage and errorCode only when given. The total is published under the key
   * "bytesTotal".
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
      totalBytes: Long = 0,
      cachePath: String? = null,
      fileSize: Long? = null,
      mimeType: String? = null,
  ): Map<String, Any> {
    val payload =
        mutableMapOf<String, Any>(
            "filePath" to filePath,
            "fileName" to fileName,
            "status" to status,
            "currentFile" to currentFile,
            "totalFiles" to totalFiles,
            "bytesCopied" to bytesCopied,
            "bytesTotal" to totalBytes,
        )
    if (errorMessage != null) {
      payload["errorMessage"] = errorMessage
    }
    if (errorCode != null) {
      payload["errorCode"] = errorCode
    }
    if (status == "completed" && cachePath != null) {
      payload["cachePath"] = cachePath
      if (fileSize != null) {
        payload["fileSize"] = fileSize
      }
      if (mimeType != null) {
        payload["mimeType"] = mimeType
      }
    }
    return payload
  }

  /**
   * Has the same top-level shape as queryListAsync's summary, with an empty file list and zero
   * size, plus "error" and "errorCode" from FileErrorMapper.
   */
  fun buildErrorInfo(
      deviceId: String,
      exception: Exception,
  ): Map<String, Any> {
    val code = FileErrorMapper.INSTANCE.toErrorCode(exception)
    return mapOf(
        "files" to emptyList<Any>(),
        "deviceId" to deviceId,
        "deviceName" to "Unknown",
        "timestamp" to formatIsoTime(System.currentTimeMillis()),
        "totalSize" to 0L,
        "error" to (exception.message ?: "Unknown error"),
        "errorCode" to code,
    )
  }

  /**
   * Returns the instance this class uses for its SAF fallback, so callers act on that same
   * instance.
   */
  fun provideStorageHelper(): SafStorageManager = safStorageManager

  /**
   * Runs the thumbnail lookup on Dispatchers.IO and passes a null result straight through.
   */
  suspend fun getThumbnail(
      path: String,
      contentUri: String?,
      width: Int,
      height: Int,
      quality: Int,
      flags: Int,
      cacheKey: String?,
  ): ByteArray? =
      withContext(Dispatchers.IO) {
        ThumbnailUtils2.INSTANCE.getThumbnailBytes(context, path, contentUri, width, height, quality, flags, cacheKey)
      }

  /**
   * Cancels every tracked stream and forgets them all; the completion handlers of those jobs then
   * find nothing to remove.
   */
  private fun cancelAllStreams() {
    streamJobs.values.forEach { it.cancel() }
    streamJobs.clear()
    streamPaths.clear()
  }

  /**
   * True whenever streamJobs holds any job; the deviceId argument does not enter the test.
   */
  private fun hasActiveStreams(deviceId: String): Boolean {
    return streamJobs.isNotEmpty()
  }

  /**
   * 列出目录下的文件条目。
   * - [path] 目标目录路径。
   * - [query] 过滤条件。
   */
  suspend fun searchDirectory(path: String, query: Map<String, Any?>?): List<Map<String, Any?>> =
      withContext(Dispatchers.IO) {
        // Collects every batch of streamDirectory into one list, so the result is the same
        // single-level listing, not a recursive search.
        val results = mutableListOf<Map<String, Any?>>()
        streamDirectory(path, query).collect { batch -> results.addAll(batch) }
        results
      }

  /**
   * Lists only path's own entries, drops excluded directories, and maps each entry through
   * buildFileEntry with full EXIF reads, in batches of 50. A path that cannot be listed yields an
   * empty flow.
   */
  fun streamDirectory(path: String, query: Map<String, Any?>?): Flow<List<Map<String, Any?>>> =
      flow {
        val entries = listFilesSafe(File(path), "streamDirectory") ?: emptyArray()
        entries
            .filterNot { it.isDirectory && it.name.lowercase() in EXCLUDED_DIRECTORIES }
            .chunked(STREAM_BATCH_SIZE)
            .forEach { batch -> emit(batch.map { buildFileEntry(it) }) }
      }.flowOn(Dispatchers.IO)

  /**
   * Lists [path] for the directory stream: every batch of entries goes to [onProgress] as
   * {files, count (entries so far), batchIndex (from 1), path, deviceId}, and the total is returned.
   * [deviceId] falls back to the "id" of [device], the device map Dart picked the path from.
   */
  suspend fun listDirectoryStream(
      path: String,
      options: Map<String, Any?>?,
      device: Map<String, Any?>?,
      deviceId: String?,
      onProgress: (Map<String, Any?>) -> Unit,
  ): Int {
    // An explicit deviceId wins; otherwise the device map's "id" is used if it is a String, and
    // null is sent if not.
    val sourceId = deviceId ?: device?.get("id") as? String
    var total = 0
    var batchIndex = 0
    // Delegates to the Flow overload, so SafPermissionRequiredException and other failures reach
    // the caller. "count" is cumulative: batches of 50, 50 and 20 report 50, 100 and 120 with
    // batchIndex 1 to 3.
    listDirectoryStream(path, options ?: emptyMap()).collect { batch ->
      total += batch.size
      batchIndex++
      onProgress(
          mapOf(
              "files" to batch,
              "count" to total,
              "batchIndex" to batchIndex,
              "path" to path,
              "deviceId" to sourceId,
          ))
    }
    PhotoPickerLog.instance.debug(TAG, "listDirectoryStream complete: path=$path, batches=$batchIndex, total=$total")
    return total
  }

  /** Forgets a finished stream without cancelling it; a [streamJob] no longer tracked is ignored. */
  fun removeStreamTracking(streamId: String, streamJob: Job? = null) {
    // Without a job, the id is dropped unconditionally. With one, it is dropped only while that
    // job is still registered, so a stale completion cannot remove a newer stream.
    if (streamJob != null && streamJobs[streamId] != streamJob) return
    streamJobs.remove(streamId)
    streamPaths.remove(streamId)
  }

  /**
   * Converts options with the SAF FileFilter parser; a null map is passed straight to fromMap.
   */
  private suspend fun listDirectorySaf(path: String, options: Map<String, Any?>?): List<Map<String, Any?>> =
      safStorageManager.listDirectory(path, SafStorageManager.FileFilter.fromMap(options))

  // Accessors for the extension functions in CopyFilesToCacheContinuation.kt and
  // ListDirectoryContinuation.kt, which cannot reach private members.
  internal fun resetDisconnectedFor() = resetDisconnected()

  /**
   * Lets a copy started elsewhere be matched by onDeviceDetached.
   */
  internal fun setCurrentDeviceId(deviceId: String?) {
    currentDeviceId = deviceId
  }

  internal fun isDeviceDisconnected(): Boolean = deviceDisconnected

  internal fun getCacheDir(): File = cacheDir()

  internal fun nowMs(): Long = nowMillis()

  internal fun logCopyPerfFor(message: String) = logCopyPerf(message)

  internal fun resolveDisplayName(source: String): String = resolveName(source)

  internal fun queryFileSize(uri: Uri): Long = querySize(uri)

  internal fun guessMimeTypeFor(name: String): String = guessMimeType(name)

  internal fun formatSpeed(bytes: Long, elapsedMs: Long): String = formatSpeedMbps(bytes, elapsedMs)

  /** Only String values of [aliases] count as mappings. */
  internal fun resolveAliasFor(key: String, aliases: Map<String, Any?>): String =
      resolveMappedPath(key, aliases.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap())

  internal fun sortFilesFor(entries: List<Map<String, Any?>>, sortBy: String, ascending: Boolean) =
      sortEntries(entries, sortBy, ascending)

  /** [collectChildren] false lists the directory again without counting a second visit. */
  internal fun listDirectoryFor(
      dir: File,
      source: String,
      stats: DirectScanTraceStats? = null,
      collectChildren: Boolean = true,
  ): Array<File>? = listFilesSafe(dir, source, stats, collectChildren)

  /** Same keys as buildProgressEvent, under the names the copy loop uses. */
  internal fun buildFileInfo(
      originalPath: String,
      name: String,
      status: String,
      error: String? = null,
      errorCode: Int? = null,
      index: Int = 0,
      total: Int = 0,
      progress: Long = 0,
      total_size: Long = 0,
      cachePath: String? = null,
      size: Long? = null,
      mimeType: String? = null,
  ): Map<String, Any?> =
      buildProgressEvent(originalPath, name, status, error, errorCode, index, total, progress, total_size, cachePath, size, mimeType)
}
