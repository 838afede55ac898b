package usbstorage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive

/**
 * Storage Access Framework side of the picker: the persisted folder grants the user gave through
 * the system picker, and listing through them where direct File access is closed (scoped
 * storage). Paths stay /storage paths for callers; "/storage/ABCD-1234/DCIM" is the document
 * "ABCD-1234:DCIM" of the external storage provider, and the primary volume is "primary:".
 */
class SafStorageManager(private val context: Context) {

    companion object {
        private const val TAG = "SafStorageManager"
        private const val PAGE_SIZE = 50
        private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

        /**
         * Logs one emitted page: its number, its size, the figure the caller tracks in [mark] and
         * the time since [startMs].
         */
        @JvmStatic
        fun touchTimestamp(startMs: Long, mark: Ref.LongRef, page: Int, count: Int) {
            PhotoPickerLog.instance.debug(
                TAG,
                "saf listing batch=$page, size=$count, mark=${mark.element}, elapsedMs=${System.currentTimeMillis() - startMs}"
            )
        }
    }

    /** The file scanner's excluded folders; names are compared lowercased. */
    internal val excludedDirs: Set<String> get() = FileOperationManager.EXCLUDED_DIRECTORIES

    /**
     * From Android 10, unless the app still runs with legacy storage, other volumes cannot be
     * listed through File and need a SAF grant.
     */
    val isScopedStorage: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()

    /** True when a persisted read grant covers [path] (the granted folder or one inside it). */
    fun hasVolumeAccess(path: String): Boolean = findGrant(path) != null

    /** A document URI for [path] inside a granted tree, or null without a grant. */
    fun getDocumentUri(path: String): String? {
        val (treeUri, treePath) = findGrant(path) ?: return null
        val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val rest = path.trimEnd('/').removePrefix(treePath).trimStart('/')
        val docId = when {
            rest.isEmpty() -> treeDocId
            treeDocId.endsWith(":") -> treeDocId + rest
            else -> "$treeDocId/$rest"
        }
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, docId).toString()
    }

    /** A folder that cannot be reached through a grant counts as empty. */
    fun isDirectoryEmpty(path: String): Boolean = documentFor(path)?.listFiles()?.isEmpty() ?: true

    /** The files under [path] that [filter] keeps, as metadata maps, in one list. */
    suspend fun listDirectory(path: String, filter: FileFilter?): List<Map<String, Any?>> {
        val root = documentFor(path) ?: return emptyList()
        val startMs = System.currentTimeMillis()
        val pages = Ref.IntRef()
        val files = Ref.IntRef()
        val totalSize = Ref.LongRef()
        val result = mutableListOf<Map<String, Any?>>()
        scanFiles(filter, root, path)
            .withMetadataMaps(totalSize)
            .chunked(PAGE_SIZE)
            .trackPages(startMs, pages, files, totalSize)
            .flowOn(Dispatchers.IO)
            .collect { page -> result.addAll(page) }
        PhotoPickerLog.instance.debug(TAG, "listDirectory complete: path=$path, pages=${pages.element}, files=${files.element}, bytes=${totalSize.element}")
        return result
    }

    /**
     * The files under [path] that [filter] keeps, as file entries (EXIF read unless the filter
     * skips it) in pages of 50. Nothing is emitted when no grant reaches the folder.
     */
    fun listDirectoryStream(path: String, filter: FileFilter?): Flow<List<Map<String, Any?>>> = flow {
        val root = documentFor(path) ?: return@flow
        val startMs = System.currentTimeMillis()
        val totalTimeMs = Ref.LongRef()
        val totalSize = Ref.LongRef()
        val exifTimeMs = Ref.LongRef()
        val exifCount = Ref.IntRef()
        val decoderTimeMs = Ref.LongRef()
        val decoderCount = Ref.IntRef()
        val factoryTimeMs = Ref.LongRef()
        val factoryCount = Ref.IntRef()
        val batches = Ref.IntRef()
        val entryCount = Ref.IntRef()
        val lastReportTimeMs = Ref.LongRef().apply { element = startMs }
        val entries = StatsFlow(
            scanFiles(filter, root, path),
            this@SafStorageManager,
            filter?.skipExifExtraction != true,
            totalTimeMs, totalSize, exifTimeMs, exifCount, decoderTimeMs, decoderCount, factoryTimeMs, factoryCount
        )
        CountingFlow(entries.chunked(PAGE_SIZE), this@SafStorageManager, batches, entryCount, startMs, lastReportTimeMs)
            .collect { page -> emit(page) }
        PhotoPickerLog.instance.debug(
            TAG,
            "listDirectoryStream complete: path=$path, batches=${batches.element}, files=${entryCount.element}, " +
                "bytes=${totalSize.element}, readMs=${totalTimeMs.element}, exif=${exifCount.element}/${exifTimeMs.element}ms, " +
                "decoder=${decoderCount.element}/${decoderTimeMs.element}ms, bitmapFactory=${factoryCount.element}/${factoryTimeMs.element}ms"
        )
    }.catch { cause -> ListDirectoryErrorHandler()(this, cause) }.flowOn(Dispatchers.IO)

    /** The system folder picker, opened at [path] when one is given. */
    fun createOpenTreeIntent(path: String): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        val docId = if (path.isEmpty()) null else documentIdForPath(path)
        if (docId != null) {
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, docId))
        }
    }

    /** The folder picker opened at the root of [volume] (API 29); a plain picker before that. */
    fun createVolumeIntent(volume: StorageVolume): Intent {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            volume.createOpenDocumentTreeIntent()
        } else {
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        }
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }

    /**
     * Keeps the folder the user picked: its read grant is persisted. The picked folder may lie
     * elsewhere than [volumePath]. False when the picker was cancelled or the grant fails.
     */
    fun handlePickerResult(resultCode: Int, data: Intent?, volumePath: String): Boolean {
        val treeUri = data?.data
        if (resultCode != Activity.RESULT_OK || treeUri == null) {
            PhotoPickerLog.instance.warn(TAG, "handlePickerResult: SAF permission not granted, resultCode=$resultCode, volumePath=$volumePath")
            return false
        }
        return try {
            context.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            PhotoPickerLog.instance.debug(TAG, "handlePickerResult: SAF permission granted, tree=$treeUri, volumePath=$volumePath")
            true
        } catch (e: SecurityException) {
            PhotoPickerLog.instance.errorWithThrowable(TAG, "handlePickerResult: failed to persist SAF permission, tree=$treeUri", e)
            false
        }
    }

    /** A folder found while walking a granted tree; [path] is its /storage path. */
    data class DirectoryInfo(val doc: DocumentFile, val path: String, val depth: Int) {
        fun readDoc(): DocumentFile = doc
    }

    /** One file seen through SAF. */
    data class RawFileMetadata(
        val path: String,
        val name: String,
        val isDirectory: Boolean,
        val size: Long,
        val lastModified: Long,
        val uri: Uri,
        val mimeType: String?,
        val extension: String?,
        val volumeId: String?,
        val relativePath: String,
        val isImage: Boolean,
    ) {
        fun readSize(): Long = size
    }

    /**
     * What to keep while listing through SAF. The map keys are those of usbstorage.FileFilter;
     * extensions are compared lowercased without a leading dot, excludedDirs as given.
     */
    data class FileFilter(
        val showHiddenFiles: Boolean = false,
        val directoriesOnly: Boolean = false,
        val allowedExtensions: Set<String>? = null,
        val allowedMimeTypes: List<String>? = null,
        val minSize: Long? = null,
        val maxSize: Long? = null,
        val excludedDirs: Set<String>? = null,
        val recursive: Boolean = false,
        val maxDepth: Int = 10,
        val skipExifExtraction: Boolean = false,
    ) {
        fun readMaxDepth(): Int = maxDepth

        fun readRecursive(): Boolean = recursive

        fun readShowHiddenFiles(): Boolean = showHiddenFiles

        companion object {
            fun fromMap(map: Map<String, Any?>?): FileFilter {
                if (map == null) return FileFilter()
                fun strings(vararg keys: String): List<String>? =
                    keys.firstNotNullOfOrNull { key -> (map[key] as? List<*>)?.filterIsInstance<String>() }
                return FileFilter(
                    showHiddenFiles = map["showHiddenFiles"] as? Boolean ?: map["showHidden"] as? Boolean ?: false,
                    directoriesOnly = map["directoriesOnly"] as? Boolean ?: false,
                    allowedExtensions = strings("allowedExtensions", "extensions")
                        ?.map { it.lowercase(Locale.ROOT).removePrefix(".") }?.toSet(),
                    allowedMimeTypes = strings("allowedMimeTypes", "mimeTypes"),
                    minSize = (map["minSize"] as? Number)?.toLong(),
                    maxSize = (map["maxSize"] as? Number)?.toLong(),
                    excludedDirs = strings("excludedDirs")?.toSet(),
                    recursive = map["recursive"] as? Boolean ?: false,
                    maxDepth = (map["maxDepth"] as? Number)?.toInt() ?: 10,
                    skipExifExtraction = map["skipExifExtraction"] as? Boolean ?: false,
                )
            }
        }
    }

    /** Read times of one entry, in ms; a part that did not run is 0. */
    data class ReadTiming(
        val readTotalTimeMs: Long,
        val readExifInterfaceTimeMs: Long,
        val readImageDecoderTimeMs: Long,
        val readBitmapFactoryTimeMs: Long,
    )

    /**
     * The entry of one file: its metadata map plus fingerprint, capture date, size in pixels and
     * flag, as the direct listing builds them. The timing is null when no image was read.
     */
    fun buildFileEntry(meta: RawFileMetadata, needsExifParsing: Boolean): Pair<Map<String, Any?>, ReadTiming?> {
        val entry = LinkedHashMap<String, Any?>(toMetadataMap(meta))
        // RAW files are flagged 1 and not opened, as on the direct path.
        val isRaw = meta.extension != null && RawFormatRegistry.instance.isRawExtension(meta.extension)
        var captureDate: String? = null
        var width: Int? = null
        var height: Int? = null
        var timing: ReadTiming? = null
        if (meta.isImage && !isRaw && needsExifParsing) {
            val startMs = System.currentTimeMillis()
            var exifMs = 0L
            var decoderMs = 0L
            var factoryMs = 0L
            var orientation = ExifInterface.ORIENTATION_NORMAL
            try {
                context.contentResolver.openInputStream(meta.uri)?.use { input ->
                    val exif = ExifInterface(input)
                    captureDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                        ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                        ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
                    width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0).takeIf { it > 0 }
                    height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0).takeIf { it > 0 }
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
            } catch (e: Exception) {
                PhotoPickerLog.instance.warn(TAG, "buildFileEntry: exif read failed for ${meta.name}: ${e.message}")
            }
            exifMs = System.currentTimeMillis() - startMs
            if ((width == null || height == null) && !MediaTypeChecker.INSTANCE.isImageMimeType(meta.mimeType)) {
                val decoderStart = System.currentTimeMillis()
                try {
                    ImageDecoder.decodeDrawable(ImageDecoder.createSource(context.contentResolver, meta.uri)) { _, info, _ ->
                        width = info.size.width
                        height = info.size.height
                    }
                } catch (e: Exception) {
                    PhotoPickerLog.instance.warn(TAG, "ImageDecoder failed for ${meta.name}: ${e.message}")
                }
                decoderMs = System.currentTimeMillis() - decoderStart
            }
            if (width == null || height == null) {
                val factoryStart = System.currentTimeMillis()
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                try {
                    context.contentResolver.openInputStream(meta.uri)?.use { input -> BitmapFactory.decodeStream(input, null, opts) }
                } catch (e: Exception) {
                    PhotoPickerLog.instance.warn(TAG, "BitmapFactory failed to get dimensions for ${meta.name}: ${e.message}")
                }
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    width = opts.outWidth
                    height = opts.outHeight
                }
                factoryMs = System.currentTimeMillis() - factoryStart
            }
            // Quarter turns swap the stored size to the displayed one.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE
            ) {
                val stored = width
                width = height
                height = stored
            }
            timing = ReadTiming(System.currentTimeMillis() - startMs, exifMs, decoderMs, factoryMs)
        }
        // The same fingerprint as a direct listing of the same file: volume, relative path,
        // capture date and size.
        val base = "${meta.volumeId ?: ""}:${meta.relativePath}:${captureDate ?: ""}:${meta.size}"
        entry["fingerprint"] = MessageDigest.getInstance("MD5").digest(base.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        entry["captureDate"] = captureDate
        entry["imageWidth"] = width
        entry["imageHeight"] = height
        entry["flag"] = if (isRaw) 1 else 0
        return entry to timing
    }

    /** "/storage/ABCD-1234/DCIM/a.jpg" gives "DCIM/a.jpg"; other paths come back unchanged. */
    internal fun stripVolumePrefix(path: String): String =
        Regex("^/storage/[^/]+/(.+)$").find(path)?.groupValues?.getOrNull(1) ?: path

    /** No setting means hidden files are shown. */
    internal fun orTrue(value: Boolean?): Boolean = value ?: true

    internal fun getMimeType(name: String): String? = MimeTypeUtilKt.getMimeType(name)

    /** No list, or an empty one, allows everything; a pattern ending in "/" plus a star allows the whole type. */
    internal fun matchesAllowedList(mimeType: String?, allowed: List<String>?): Boolean {
        if (allowed.isNullOrEmpty()) return true
        if (mimeType == null) return false
        return allowed.any { pattern ->
            if (pattern.endsWith("/*")) mimeType.startsWith(pattern.removeSuffix("*"), ignoreCase = true)
            else mimeType.equals(pattern, ignoreCase = true)
        }
    }

    /** "/storage/ABCD-1234/DCIM" gives "ABCD-1234"; paths outside /storage give null. */
    internal fun extractVolumeId(path: String): String? =
        Regex("^/storage/([^/]+)").find(path)?.groupValues?.getOrNull(1)

    /** No setting means hidden folders are not walked. */
    private fun shouldShowHidden(value: Boolean?): Boolean = value ?: false

    private fun toMetadataMap(meta: RawFileMetadata): Map<String, Any> {
        val map = mutableMapOf<String, Any>(
            "path" to meta.path,
            "name" to meta.name,
            "isDirectory" to meta.isDirectory,
            "size" to meta.size,
            "modifiedDate" to meta.lastModified,
            "isHidden" to meta.name.startsWith("."),
            "uri" to meta.uri.toString(),
            "relativePath" to meta.relativePath,
            "isImage" to meta.isImage,
        )
        meta.mimeType?.let { map["mimeType"] = it }
        meta.extension?.let { map["extension"] = it }
        meta.volumeId?.let { map["volumeId"] = it }
        return map
    }

    /** Every file of the folders found under [root], folder by folder. */
    private fun scanFiles(filter: FileFilter?, root: DocumentFile, rootPath: String): Flow<RawFileMetadata> = flow {
        discoverDirectoriesFlow(filter, root, rootPath).collect { info ->
            ScanSingleDirectoryFlow(info, this@SafStorageManager, filter, null)(this)
        }
    }

    private fun documentFor(path: String): DocumentFile? {
        val uri = getDocumentUri(path) ?: return null
        return DocumentFile.fromTreeUri(context, Uri.parse(uri))
    }

    /** The persisted read grant whose folder covers [path] most closely, with that folder's path. */
    private fun findGrant(path: String): Pair<Uri, String>? {
        val target = path.trimEnd('/')
        return context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .mapNotNull { permission ->
                val treePath = try {
                    pathForDocumentId(DocumentsContract.getTreeDocumentId(permission.uri))
                } catch (e: IllegalArgumentException) {
                    null
                }
                treePath?.let { permission.uri to it }
            }
            .filter { (_, treePath) -> target == treePath || target.startsWith("$treePath/") }
            .maxByOrNull { (_, treePath) -> treePath.length }
    }

    /** "ABCD-1234:DCIM" gives "/storage/ABCD-1234/DCIM"; "primary:" gives the primary volume. */
    private fun pathForDocumentId(docId: String): String? {
        val colon = docId.indexOf(':')
        if (colon <= 0) return null
        val volume = docId.substring(0, colon)
        val relative = docId.substring(colon + 1).trim('/')
        val root = if (volume == "primary") Environment.getExternalStorageDirectory().absolutePath else "/storage/$volume"
        return if (relative.isEmpty()) root else "$root/$relative"
    }

    /** The reverse of [pathForDocumentId]; null for paths outside the volumes. */
    private fun documentIdForPath(path: String): String? {
        val target = path.trimEnd('/')
        val primaryRoot = Environment.getExternalStorageDirectory().absolutePath
        if (target == primaryRoot || target.startsWith("$primaryRoot/")) {
            return "primary:" + target.removePrefix(primaryRoot).trimStart('/')
        }
        val volume = extractVolumeId(target) ?: return null
        if (volume == "emulated" || volume == "self") return null
        val relative = stripVolumePrefix(target)
        return "$volume:" + if (relative == target) "" else relative
    }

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
                PhotoPickerLog.instance.warn(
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
