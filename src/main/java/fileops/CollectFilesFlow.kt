package fileops

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Recursively collects files from the given `[file]` directory up to the specified `[maxDepth]` level.
 *
 * This method uses an iterative Breadth-First Search (BFS) approach via an `ArrayDeque` queue.
 * It applies the provided `[filter]` criteria and emits matching files in batches
 * (of size defined by `[filter.batch]`) via a Kotlin `Flow`. It respects coroutine cancellation by checking the context's active state.
 *
 * @param file The root directory to start scanning from.
 * @param maxDepth The maximum directory depth to recurse into.
 * @param filter The filter criteria (extensions, hidden files, etc.) applied to each file.
 * @param trace Optional statistics updated while scanning.
 * @return A `Flow` emitting `List<File>` batches of matching files.
 */
fun FileOperationManager.collectAndStreamFilesRecursively(
    file: File,
    maxDepth: Int,
    filter: FileFilter,
    trace: FileOperationManager.DirectScanTraceStats? = null,
): Flow<List<File>> = flow {
    // One buffer is shared across directories, so a batch can mix files from several directories.
    val matchedFiles = mutableListOf<File>()
    // ArrayDeque used as the BFS queue
    val queue = ArrayDeque<DirEntry>()
    queue.add(DirEntry(file, 0))

    // Checking isActive lets cancellation stop the scan between directories without throwing.
    while (queue.isNotEmpty() && coroutineContext.isActive) {
        val (currentDir, depth, topLevelName) = queue.removeFirst()
        // Only the root can exceed maxDepth here (when maxDepth is negative), since children are
        // enqueued only below it.
        if (depth > maxDepth) continue

        // An unreadable directory yields null and is skipped rather than ending the scan.
        val files = listFilesSafely(currentDir, "collectAndStreamFilesRecursively depth=$depth", trace) ?: continue
        reportExtensionCounts(currentDir, depth, files, filter)

        for (f in files) {
            if (!coroutineContext.isActive) break

            if (trace != null) trace.discoveredEntryCount = trace.discoveredEntryCount + 1

            // Enqueue directories for deeper iteration, and let filter decide if they should be emitted
            if (f.isDirectory) {
                val dirName = f.name.lowercase()
                // Excluded directories are neither descended into nor offered to the filter.
                if (dirName in excludedDirectoryNames) {
                    if (trace != null) trace.excludedDirectoryCount = trace.excludedDirectoryCount + 1
                    continue
                }

                // Children of the root start their own top-level group; deeper entries inherit it.
                val resolvedTopLevelName = if (depth == 0) f.name else topLevelName
                // A directory at maxDepth is not listed, but it is still offered to the filter
                // below.
                if (depth < maxDepth) queue.add(DirEntry(f, depth + 1, resolvedTopLevelName))
                else if (trace != null) trace.maxDepthSkippedDirectoryCount = trace.maxDepthSkippedDirectoryCount + 1
            }

            val matches = filter.accepts(f)
            val topLevelCandidate = if (depth == 0) f.name else topLevelName
            trace?.recordTopLevelEntry(topLevelCandidate, matches)
            if (matches) {
                if (trace != null) trace.matchedEntryCount = trace.matchedEntryCount + 1
                matchedFiles.add(f)
                // With batch 50, a batch goes out after every 50th match and the remainder after
                // the loop; a batch of 0 or less emits every match alone.
                if (matchedFiles.size >= filter.batch) {
                    if (trace != null) {
                        trace.emittedBatchCount = trace.emittedBatchCount + 1
                        trace.emittedFileCount = trace.emittedFileCount + matchedFiles.size
                    }
                    // A copy is emitted because the buffer is cleared and reused right after.
                    emit(matchedFiles.toList())
                    matchedFiles.clear()
                }
            }
        }
    }

    // Flushes the last partial batch, but not after cancellation.
    if (matchedFiles.isNotEmpty() && coroutineContext.isActive) {
        if (trace != null) {
            trace.emittedBatchCount = trace.emittedBatchCount + 1
            trace.emittedFileCount = trace.emittedFileCount + matchedFiles.size
        }
        emit(matchedFiles.toList())
    }
}
