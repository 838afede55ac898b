/*
 * Scans one level of a document directory and emits one RawFileMetadata per plain file that passes
 * the optional filter. Subdirectories are skipped and never descended into. For each file, invoke
 * derives the extension, MIME type, relative path and volume id with helpers on the manager, then
 * emits straight into the given collector.
 */
package usbstorage

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.cancellation.CancellationException

class ScanSingleDirectoryFlow(
    private val info: SafStorageManager.DirectoryInfo,
    private val manager: SafStorageManager,
    private val filter: SafStorageManager.FileFilter?,
    private val parentRelativePath: String?,
) {
    suspend operator fun invoke(collector: FlowCollector<SafStorageManager.RawFileMetadata>) {
        // Any exception from the scan itself ends the scan and is only logged. Files already
        // emitted stay delivered and the flow completes normally.
        var emitting = false
        try {
            val files = info.doc.listFiles()
            val basePath = manager.stripVolumePrefix(info.path)
            for (doc in files) {
                if (doc.isDirectory) continue
                val name = doc.name ?: continue

                val path = "${info.path}/$name"
                // An empty remainder becomes null, so "IMG.JPG" gives "jpg", while "README" and
                // "archive." give null, and ".hidden" gives "hidden".
                val ext = name.substringAfterLast('.', "").lowercase().ifEmpty { null }

                // Hidden file check
                if (!manager.orTrue(filter?.showHiddenFiles) && name.startsWith(".")) continue

                // Apply filters if present
                if (filter != null) {
                    // Directories were already skipped above, so with directoriesOnly set this
                    // scan emits no files at all.
                    if (filter.directoriesOnly) continue
                    // When an extension list is given, a file without an extension never passes.
                    if (filter.allowedExtensions != null && (ext == null || ext !in filter.allowedExtensions)) continue
                    val size = doc.length()
                    // Both bounds are inclusive: a file whose size equals minSize or maxSize is
                    // kept.
                    if (filter.minSize != null && size < filter.minSize) continue
                    if (filter.maxSize != null && size > filter.maxSize) continue
                }

                val size = doc.length()

                val mimeType = manager.getMimeType(name)

                // Apply MIME type filter
                if (!manager.matchesAllowedList(mimeType, filter?.allowedMimeTypes)) continue

                val lastModified = doc.lastModified()

                // Reconstruct directory-relative path from basePath
                val relativePath =
                        if (basePath != info.path && basePath.isNotEmpty()) "$basePath/$name"
                        else name

                // Derive volumeId from path
                val volumeId = parentRelativePath ?: manager.extractVolumeId(path)

                // True only for a non-null MIME type that begins with "image/".
                val isImage = mimeType?.startsWith("image/") == true

                // This flag marks the time spent inside the collector's emit, so a failure raised
                // downstream can be told apart from a failure raised while reading the directory.
                emitting = true
                collector.emit(
                        SafStorageManager.RawFileMetadata(
                                path = path,
                                name = name,
                                isDirectory = false,
                                size = size,
                                lastModified = lastModified,
                                uri = doc.uri,
                                mimeType = mimeType,
                                extension = ext,
                                volumeId = volumeId,
                                relativePath = relativePath,
                                isImage = isImage
                        )
                )
                emitting = false
            }
        } catch (e: Exception) {
            // Downstream failures and cancellation still propagate; only errors raised while
            // listing or reading file metadata reach the warning below.
            if (emitting || e is CancellationException) throw e
            PhotoPickerLog.instance.warn(
                    "SafStorageManager",
                    "Error scanning files in ${info.path}: ${e.message}"
            )
        }
    }
}
