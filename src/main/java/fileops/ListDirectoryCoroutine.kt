package fileops

import com.ixribex.usb_storage_picker.SafPermissionRequiredException
import java.io.File

/**
 * Lists the contents of a directory based on the provided path and filter options.
 *
 * This method transparently handles both standard POSIX paths and Scoped Storage (SAF) URIs.
 * For direct file system paths, it optionally uses recursive BFS (`collectFilesRecursively`)
 * up to a specified `maxDepth`. It also applies the `[FileFilter]` criteria and optionally 
 * performs EXIF extraction and sorting.
 *
 * @param path The directory path or SAF URI to list contents from.
 * @param options Configuration map determining recursion, filtering, and sorting.
 * @return A list of maps describing the directory entries.
 * @throws Exception if listing fails or permission is required.
 */
suspend fun FileOperationManager.listDirectory(
    path: String,
    options: Map<String, Any?>?
): List<Map<String, Any>> {
    val fileFilter = FileFilter.fromMap(options)

    // Direct Access First: Try the path directly as a file system path.
    val directDir = File(path)
    // Only an existing directory takes the direct path; anything else goes to the SAF check.
    if (directDir.exists() && directDir.isDirectory) {
        val allFiles = listFilesSafely(directDir, "listDirectory direct-access")
        // A null listing falls through to the SAF fallback instead of failing.
        if (allFiles != null) {
            // Recursive BFS: collect from all nested directories first,
            // then apply the filter in one pass over the full collected set.
            val sourceFiles: List<File> = if (fileFilter.isRecursiveFlag) {
                // In recursive mode the top-level listing only proves the root is readable; the
                // BFS lists the root again.
                collectFilesRecursively(
                    directDir,
                    fileFilter,
                    fileFilter.maxDepthValue
                )
            } else {
                allFiles.toList()
            }
            // Single filter pass with depth-limiting captured by the recursive BFS (or top-level for non-recursive)
            val filteredFiles = sourceFiles.filter { fileFilter.accepts(it) }
            val entries = filteredFiles.map { describeFile(it, fileFilter.isSkipExifExtractionFlag) }
            // Without sortBy, entries keep the order the listing returned.
            return fileFilter.sortBy?.let { sortEntries(entries, it, fileFilter.isSortAscending) } ?: entries
        }
    }

    // SAF Fallback: If direct access fails, check if we should use SAF.
    if (accessor.needsSafAccess) {
        // Without a persisted grant this throws, so the caller can request access for this path.
        if (accessor.hasPersistedPermission(path)) {
            val safFilter = SafStorageAccess.ListOptions.fromMap(options)
            return accessor.listEntries(path, safFilter)
        }
        throw SafPermissionRequiredException("SAF permission required for path: $path", path)
    }

    // Reached when the path is not a readable directory and SAF is not needed.
    return emptyList()
}
