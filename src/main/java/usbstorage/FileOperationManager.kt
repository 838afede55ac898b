package usbstorage

import android.content.Context
import com.ixribex.usb_storage_picker.SafPermissionRequiredException
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

/**
 * 文件 CRUD 操作管理器
 * 协调直接文件访问与 SAF 回退，提供统一的文件操作接口
 */
class FileOperationManager(
    private val context: Context,
    private val safStorageManager: SafStorageManager
) {
    /**
     * 列出目录内容（完整列表，一次性返回）
     */
    suspend fun listDirectory(path: String, options: Map<String, Any?>): List<Map<String, Any?>> {
        val dir = File(path)
        // 尝试直接文件访问（同时兼容 SAF 模拟路径）
        if (dir.exists() && dir.isDirectory) {
            try {
                val filter = FileFilter.fromMap(options)
                // scanDirectory returns a lazy sequence, so the walk only runs during toList,
                // inside this try; scan errors are logged and fall through to SAF.
                return scanDirectory(File(path), filter, filter.maxDepthValue)
                    .map { buildFileEntry(it, filter.skipExifExtraction) }
                    .toList()
            } catch (e: Exception) {
                PhotoPickerLog.instance.warn("FileOperationManager", "listDirectory direct access failed: path exists=${dir.exists()}, isDir=${dir.isDirectory}", e)
            }
        }
        // SAF 回退路径（仅当确实需要 SAF 时）
        if (safStorageManager.isScopedStorage) {
            // Without volume access on scoped storage the caller gets
            // SafPermissionRequiredException rather than an empty list.
            if (safStorageManager.hasVolumeAccess(path)) {
                return listDirectorySaf(path, options)
            } else {
                PhotoPickerLog.instance.warn("FileOperationManager", "listDirectory fallback failed: SAF permission missing, path=$path, exists=${File(path).exists()}, isDir=${File(path).isDirectory}, isScopedStorage=${safStorageManager.isScopedStorage}")
                throw SafPermissionRequiredException("SAF permission required for path: $path", path)
            }
        }
        // When direct access fails and storage is not scoped, the result is an empty list, not an
        // error.
        PhotoPickerLog.instance.warn("FileOperationManager", "listDirectory: no data source available for path=$path (exists=${dir.exists()}, isDir=${dir.isDirectory}, isScopedStorage=${safStorageManager.isScopedStorage})")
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
        val dir = File(path)
        var directAccessSucceeded = false
        // 先尝试直接文件访问（同时兼容 SAF 模拟路径）
        if (dir.exists() && dir.isDirectory) {
            val filter = FileFilter.fromMap(options)
            val directAccessStats = DirectScanTraceStats()
            // 非递归扫描：一次性取出单层列表后统一过滤
            if (!filter.recursive) {
                val directAccessProbe = listDirectoryFor(
                    dir = dir,
                    source = "listDirectoryStream non-recursive root probe",
                    stats = directAccessStats
                )
                // A null probe means the root could not be listed, so the flow falls through to
                // the SAF branch.
                if (directAccessProbe != null) {
                    val children = directAccessProbe.toList()
                    val filteredChildren = children.filter(filter::accepts)
                    directAccessStats.discoveredEntries += children.size
                    directAccessStats.matchedEntries += filteredChildren.size
                    // Matches are sent in batches of 50; once the coroutine is inactive, later
                    // batches are skipped without emitting.
                    filteredChildren.chunked(50).forEach { batch ->
                        // 协程已取消时跳过剩余批次
                        if (coroutineContext.isActive) {
                            directAccessStats.emittedBatches++
                            directAccessStats.emittedFiles += batch.size
                            emit(batch.map { buildFileEntry(it, filter.skipExifExtraction) })
                        }
                    }
                    // A readable root ends the flow here even with zero matches, so SAF is never
                    // tried.
                    return@flow
                }
            }
            if (filter.recursive) {
                // Success depends only on this root probe; the scan below runs and emits either
                // way.
                directAccessSucceeded = listDirectoryFor(
                    dir = dir,
                    source = "listDirectoryStream recursive root probe",
                    stats = directAccessStats,
                    collectChildren = false
                ) != null
                // Entries reach the collector chunk by chunk as the scan produces them, not after
                // the full walk.
                scanDirectoryFor(dir, filter, filter.maxDepthValue, directAccessStats)
                    .collect(EntryChunkEmitter(this, this@FileOperationManager, filter))
                // 如果直接访问成功则完成
                if (directAccessSucceeded) return@flow
            }
        }
        // SAF 回退路径（仅当确实需要 SAF 时）
        if (!directAccessSucceeded && safStorageManager.isScopedStorage) {
            if (safStorageManager.hasVolumeAccess(path)) {
                val safFilter = SafStorageManager.FileFilter.fromMap(options)
                safStorageManager.listDirectoryStream(path, safFilter)
                    .collect(ListForwarder(this))
            } else {
                PhotoPickerLog.instance.warn("FileOperationManager", "listDirectoryStream fallback SAF permission missing: path=$path")
                throw SafPermissionRequiredException("SAF permission required for path: $path", path)
            }
        } else if (!directAccessSucceeded) {
            // With no SAF and no direct access the flow completes without emitting and without
            // throwing.
            PhotoPickerLog.instance.warn("FileOperationManager", "listDirectoryStream no data source available: path=$path, directAccessSucceeded=$directAccessSucceeded, needsSaf=${safStorageManager.isScopedStorage}")
        }
    }

    /**
     * Turns each chunk of files into entry maps and drops chunks once the coroutine is no longer
     * active.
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
     * Passes SAF chunks through unchanged, dropping them once the coroutine is no longer active.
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
        val dir = File(path)
        // 同时兼容 SAF 模拟路径，统一使用直接文件访问
        if (dir.exists() && dir.isDirectory) {
            val children = dir.listFiles()
            // listFiles returns null when the directory cannot be read, which is reported as empty
            // here.
            return children.isNullOrEmpty()
        }

        // SAF 回退
        return safStorageManager.isDirectoryEmpty(path)
    }

    // ---- 内部方法 ----

    private companion object {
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
    }

    private fun scanDirectory(
        dir: File,
        filter: FileFilter,
        maxDepth: Int,
        currentDepth: Int = 0,
    ): Sequence<File> = sequence {
        // Depth starts at currentDepth (0 by default) and is bounded by maxDepth.
        scanDirectoryInto(dir, filter, maxDepth, currentDepth, null)
    }
}
