/*
 * Lists a directory as entry maps, trying direct file access first. A readable directory's entries
 * are collected, recursively up to the filter's maximum depth if asked, then filtered, turned into
 * maps by buildFileEntry and optionally sorted. Otherwise, under scoped storage, the listing goes
 * to the storage helper with a SAF filter.
 */
package usbstorage

import com.ixribex.usb_storage_picker.SafPermissionRequiredException

import java.io.File

suspend fun FileOperationManager.listDirectoryContinuation(path: String, options: Map<String, Any?>): List<Map<String, Any?>> {
        // Try direct file access first.
        val directoryItems = File(path)
        val filter = FileFilter.fromMap(options)
        if (directoryItems.exists() && directoryItems.isDirectory) {
            val directChildren = listDirectoryFor(directoryItems, "listDirectory direct-access")
            // When listDirectoryFor returns null, direct access is skipped even in recursive mode,
            // and the scoped storage route is tried.
            if (directChildren != null) {
                val files =
                    if (filter.recursive) {
                        collectFiles(directoryItems, filter, filter.getMaxDepthValue())
                    } else {
                        directChildren.toList()
                    }

                val items = files.filter { filter.accepts(it) }.map { buildFileEntry(it, filter.skipExifExtraction) }
                return filter.sortBy?.let { sortFilesFor(items, it, filter.sortAscending) } ?: items
            }
        }

        if (provideStorageHelper().isScopedStorage) {
            if (!provideStorageHelper().hasVolumeAccess(path)) {
                // Thrown when the helper reports no access for this path's volume, so the caller
                // can ask for SAF permission.
                throw SafPermissionRequiredException("SAF permission required for path: $path", path)
            }
            val safFilter = SafStorageManager.FileFilter.fromMap(options)
            return provideStorageHelper().listDirectory(path, safFilter)
        }

        // Without scoped storage, a missing or unlistable path yields an empty list rather than an
        // error.
        return emptyList()
    }
