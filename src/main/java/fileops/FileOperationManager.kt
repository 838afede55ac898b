package fileops

import com.ixribex.usb_storage_picker.SafPermissionRequiredException
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

class FileOperationManager {
    private fun listDirectoryStream(path: String, arguments: Map<String, Any?>): Flow<List<Map<String, Any?>>> =
        flow {
            val dir = File(path)
            var directAccessSucceeded = false

            if (dir.exists() && dir.isDirectory) {
                val filter = FileFilter.fromMap(arguments)
                val directScanStats = DirectScanTraceStats()
                if (filter.isRecursive) {
                    val rootEntries = listFilesSafely(
                        directory = dir,
                        scanLabel = "listDirectoryStream recursive root probe",
                        traceStats = directScanStats,
                        isTrace = false
                    )
                    // Only a non-null root listing marks direct access as working. If it is null,
                    // the scan still runs and the SAF fallback is tried afterwards.
                    if (rootEntries != null) {
                        rootEntries.map { it.name }.sorted().joinToString(", ")
                        directAccessSucceeded = true
                    }
                    // 递归扫描：每个选中的文件单独输出。
                    startScan(
                        dir = dir,
                        options = filter,
                        remainingDepth = filter.maxDepth,
                        traceStats = directScanStats
                    ).collect { selectedFile ->
                        emit(listOf(describeFile(selectedFile, filter.skipExifExtraction)))
                    }
                } else {
                    // 单层列举：过滤后按每批 50 个条目输出。
                    val rootEntries = listFilesSafely(
                        directory = dir,
                        scanLabel = "listDirectoryStream non-recursive root probe",
                        traceStats = directScanStats
                    )?.toList()
                    if (rootEntries != null) {
                        directAccessSucceeded = true
                        val selections = rootEntries.filter(filter::accepts)
                        directScanStats.apply {
                            discoveredEntryCount += rootEntries.size
                            matchedEntryCount += selections.size

                            // Batches of 50, so 120 matches emit three lists of 50, 50 and 20.
                            selections.chunked(50).forEach { chunk ->
                                if (currentCoroutineContext().isActive) {
                                    emittedBatchCount += 1
                                    emittedFileCount += chunk.size
                                    emit(chunk.map { describeFile(it, filter.skipExifExtraction) })
                                }
                            }
                        }
                        // Returning here skips the SAF fallback once the directory was listed,
                        // even when nothing matched the filter.
                        return@flow
                    }
                }
            }

            // 无法直接访问目录时改走 SAF。
            if (!directAccessSucceeded) {
                if (planAccessor.needsSaf) {
                    // Missing permission throws instead of completing empty, so the caller can ask
                    // for access.
                    if (!planAccessor.hasSafPermission(path)) {
                        PhotoPickerLog.instance.logWarning(
                            "FileOperationManager",
                            "listDirectoryStream fallback SAF permission missing: path=$path"
                        )
                        throw SafPermissionRequiredException(
                            "SAF permission required for path: $path",
                            path
                        )
                    }
                    planAccessor.openSafStream(
                        path = path,
                        options = SafStorageAccess.Options.fromMap(arguments)
                    ).collect { emit(it) }
                } else {
                    // With no source the flow completes without emitting anything.
                    PhotoPickerLog.instance.logWarning(
                        "FileOperationManager",
                        "listDirectoryStream no data source available: path=$path, " +
                            "directAccessSucceeded=$directAccessSucceeded, needsSaf=${planAccessor.needsSaf}"
                    )
                }
            }
        }

    private fun sortFiles(files: List<Map<String, Any?>>, arguments: Map<String, Any?>): List<Map<String, Any?>> {
        val sortBy = arguments["sortBy"] as? String ?: "name"
        // Any sortOrder other than "desc" sorts ascending.
        val sortOrder = arguments["sortOrder"] as? String ?: "asc"

        val comparator = when (sortBy) {
            "size" -> compareBy<Map<String, Any?>> { (it["size"] as? Long) ?: 0L }
            "modifiedAt" -> compareBy<Map<String, Any?>> { (it["modifiedAt"] as? String) ?: "" }
            else -> compareBy<Map<String, Any?>> { (it["name"] as? String)?.lowercase() ?: "" }
        }

        val sorted = if (sortOrder == "desc") files.sortedWith(comparator.reversed()) else files.sortedWith(comparator)
        // 目录排在文件前面；稳定排序保留上面的次序。
        return sorted.sortedWith(compareBy { if (it["isDirectory"] as? Boolean == true) 0 else 1 })
    }
}
