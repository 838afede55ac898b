package usbstorage

import androidx.documentfile.provider.DocumentFile
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive

class SafStorageManager {

    private fun <T> Flow<T>.chunked(chunkSize: Int): Flow<List<T>> = flow {
        require(chunkSize > 0) { "Chunk size must be positive" }
        val buffer = ArrayList<T>()
        this@chunked.collect { value ->
            buffer.add(value)
            if (buffer.size >= chunkSize) {
                // A copy is emitted because the buffer is cleared and reused.
                emit(buffer.toList())
                buffer.clear()
            }
        }
        // The final partial chunk is kept: 25 items with chunkSize 10 give chunks of 10, 10 and 5.
        if (buffer.isNotEmpty()) emit(buffer.toList())
    }

    private fun discoverDirectoriesFlow(
        fileFilter: FileFilter?,
        root: DocumentFile,
        rootPath: String,
    ): Flow<DirectoryInfo> = channelFlow {
        val maxDepth = fileFilter?.readMaxDepth() ?: 1
        val recursive = fileFilter?.readRecursive() ?: false
        var discoveredDirCount = 0

        send(DirectoryInfo(root, rootPath, depth = 0))
        discoveredDirCount++
        if (!recursive) return@channelFlow

        // Breadth-first walk over the directory tree
        val pendingDirs = ArrayDeque<DirectoryInfo>()
        pendingDirs.add(DirectoryInfo(root, rootPath, depth = 0))
        while (pendingDirs.isNotEmpty() && isActive) {
            val current = pendingDirs.removeFirst()
            // A maxDepth of zero or less means no depth limit. Directories at maxDepth are still
            // sent but never listed, so the default of 1 yields the root's direct subfolders.
            if (maxDepth > 0 && current.depth >= maxDepth) continue
            try {
                val children = current.readDoc().listFiles()
                    .filter { it.isDirectory }
                    .filter { dir ->
                        val lower = dir.name?.lowercase(Locale.ROOT) ?: return@filter false
                        if (!shouldShowHidden(fileFilter?.readShowHiddenFiles()) && lower.startsWith(".")) return@filter false
                        if (lower in excludedDirs) return@filter false
                        // Names are lower-cased before matching, so filter exclusions only match
                        // if written in lower case.
                        fileFilter?.excludedDirs?.contains(lower) != true
                    }

                for (child in children) {
                    if (!isActive) break
                    val childPath = "${current.path}/${child.name}"
                    val info = DirectoryInfo(child, childPath, current.depth + 1)
                    discoveredDirCount++
                    send(info)
                    pendingDirs.add(info)
                }
            } catch (e: Exception) {
                PhotoPickerLog.warn(
                    "SafStorageManager",
                    "Error scanning directory ${current.path}: ${e.message}"
                )
            }
        }
    }

    private fun Flow<RawFileMetadata>.withMetadataMaps(totalSize: Ref.LongRef): Flow<Map<String, Any>> =
        map {
            synchronized(this@SafStorageManager) {
                totalSize.element += it.readSize()
            }
            toMetadataMap(it)
        }


    private fun Flow<List<Map<String, Any>>>.trackPages(
        startMs: Long, pageCounter: Ref.IntRef, fileCounter: Ref.IntRef, totalBytes: Ref.LongRef,
    ): Flow<List<Map<String, Any>>> =
        onEach { out ->
            val page: Int
            synchronized(this@SafStorageManager) {
                // Page numbers start at 1.
                page = ++pageCounter.element
                fileCounter.element += out.size
            }
            touchTimestamp(startMs, totalBytes, page, out.size)
        }

}
