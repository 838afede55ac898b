/*
 * Serves file-manager requests through NanoHTTPD over the app's internal data directory and, when
 * present, the parent of its external files directory. Each handler URL-decodes its path
 * parameters and maps a virtual path carrying a bracketed root label to a real base directory plus
 * a relative path. Relative paths that climb above their base are refused. The handler then acts
 * on the file system and answers with a JSON body. Listings emit paths prefixed with the same
 * labels, so the client can pass them back to any handler and reach the same root.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import android.content.Context
import android.util.Log
import com.didichuxing.doraemonkit.kit.fileexplorer.TSFileReplacement
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class FileHandler(private val context: Context) {

    /**
     * Uses the parent of filesDir, the app's data directory. If that parent is null, it falls back
     * to filesDir itself.
     */
    private val internalRootDir = context.filesDir.parent ?: context.filesDir.absolutePath
    /**
     * Null when getExternalFilesDir returns null. In that case the external root is never offered,
     * and only the replace path refuses external targets.
     */
    private val externalRootDir = context.getExternalFilesDir(null)?.parentFile?.absolutePath

    companion object {
        private const val TAG = "FileHandler"
        /**
         * Both labels serve as display names and as markers that resolveRealPath and handleList
         * look for with contains.
         */
        private const val INTERNAL_SANDBOX = "[内部沙盒]"
        private const val EXTERNAL_SANDBOX = "[外部存储]"
    }

    /**
     * Always answers 500 with only an "error" key. The overload below adds "success": false and
     * takes a caller-chosen status.
     */
    private fun newErrorResponse(message: String): NanoHTTPD.Response {
        val json = JSONObject(mapOf("error" to message)).toString()
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.INTERNAL_ERROR,
            "application/json",
            json
        )
    }

    private fun newErrorResponse(status: NanoHTTPD.Response.Status, message: String): NanoHTTPD.Response {
        val json = JSONObject(mapOf("success" to false, "error" to message)).toString()
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", json)
    }

    /**
     * Takes the text after the last dot, so "a.TXT" gives "txt". A name without a dot gives an
     * empty extension, which falls back to application/octet-stream.
     */
    private fun getMimeType(filename: String): String {
        val extension = filename.substringAfterLast('.', "").lowercase()
        return android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    /**
     * The internal root is always first. The external root is added only when its path is non-null
     * and the directory exists.
     */
    private fun getRootDirs(): List<Pair<String, String>> {
        val roots = mutableListOf<Pair<String, String>>()
        roots.add(Pair(INTERNAL_SANDBOX, internalRootDir))
        externalRootDir?.let {
            val dir = File(it)
            if (dir.exists()) {
                roots.add(Pair(EXTERNAL_SANDBOX, it))
            }
        }
        return roots
    }

    private fun newJsonResponse(json: String): NanoHTTPD.Response {
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/json",
            json
        )
    }

    /**
     * The label may appear anywhere in the path, and leading slashes after it are trimmed. For
     * example, "[内部沙盒]/files/a.txt" becomes (internalRootDir, "files/a.txt"). The internal label
     * is tested first. An external label with no external root falls back to the internal root. A
     * path with no label is taken as relative to the internal root.
     */
    private fun resolveRealPath(path: String): Pair<String, String> {
        return when {
            path.contains(INTERNAL_SANDBOX) -> {
                val relativePath = path.substringAfter(INTERNAL_SANDBOX).trimStart('/')
                Pair(internalRootDir, relativePath)
            }
            path.contains(EXTERNAL_SANDBOX) -> {
                val relativePath = path.substringAfter(EXTERNAL_SANDBOX).trimStart('/')
                Pair(externalRootDir ?: internalRootDir, relativePath)
            }
            else -> {
                Pair(internalRootDir, path)
            }
        }
    }

    /**
     * Works only on the text of the path, tracking depth per segment. For "a/../../b", depth goes
     * 1, 0, -1, so the result is false. For "a/./b/..", depth ends at 1, so the result is true.
     * Empty segments from leading or doubled slashes are skipped.
     */
    private fun staysInBase(relativePath: String): Boolean {
        var depth = 0
        for (segment in relativePath.split('/')) {
            when (segment) {
                "", "." -> Unit
                ".." -> if (--depth < 0) return false
                else -> depth++
            }
        }
        return true
    }

    /**
     * Unlike resolveRealPath, this needs the label alone or the label followed by a slash, and it
     * returns null for an external label when there is no external root. The relative part is not
     * checked here; resolveSandboxTarget receives it as is.
     */
    private fun resolveReplacementPath(virtualPath: String): Pair<File, String>? {
        return when {
            virtualPath == INTERNAL_SANDBOX -> Pair(File(internalRootDir), "")
            virtualPath.contains("$INTERNAL_SANDBOX/") -> {
                Pair(File(internalRootDir), virtualPath.substringAfter("$INTERNAL_SANDBOX/"))
            }
            virtualPath == EXTERNAL_SANDBOX -> {
                val root = externalRootDir ?: return null
                Pair(File(root), "")
            }
            virtualPath.contains("$EXTERNAL_SANDBOX/") -> {
                val root = externalRootDir ?: return null
                Pair(File(root), virtualPath.substringAfter("$EXTERNAL_SANDBOX/"))
            }
            else -> Pair(File(internalRootDir), virtualPath)
        }
    }

    /**
     * A missing path answers 500. mkdirs returns false when the directory already exists, so
     * "success" is false in that case too.
     */
    fun handleCreate(params: Map<String, String>): NanoHTTPD.Response {
        val path = params["path"]?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            ?: return newErrorResponse("Missing path parameter")

        val (basePath, relativePath) = resolveRealPath(path)
        if (!staysInBase(relativePath)) {
            return newErrorResponse(NanoHTTPD.Response.Status.FORBIDDEN, "Invalid path")
        }
        val targetFile = File(basePath, relativePath)
        val created = targetFile.mkdirs()
        val json = JSONObject().apply {
            put("success", created)
        }.toString()

        return newJsonResponse(json)
    }

    fun handleDelete(params: Map<String, String>): NanoHTTPD.Response {
        val path = params["path"]?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            ?: return newErrorResponse("Missing path parameter")

        val (basePath, relativePath) = resolveRealPath(path)
        // The canonical comparison also blocks deleting a root itself, for example "[内部沙盒]" or
        // "[内部沙盒]/.", which both resolve to the base directory.
        if (!staysInBase(relativePath) || File(basePath, relativePath).canonicalPath == File(basePath).canonicalPath) {
            return newErrorResponse(NanoHTTPD.Response.Status.FORBIDDEN, "Invalid path")
        }
        val file = File(basePath, relativePath)

        if (!file.exists()) {
            return newErrorResponse("File not found: $path")
        }

        // Directories are removed with their contents. A partial recursive delete reports false
        // but may already have removed some files.
        val success = if (file.isDirectory) {
            file.deleteRecursively()
        } else {
            file.delete()
        }

        val json = JSONObject().apply {
            put("success", success)
        }.toString()

        return newJsonResponse(json)
    }

    fun handleDownload(params: Map<String, String>): NanoHTTPD.Response {
        val path = params["path"]?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            ?: return newErrorResponse("Missing path parameter")

        val (basePath, relativePath) = resolveRealPath(path)
        if (!staysInBase(relativePath)) {
            return newErrorResponse(NanoHTTPD.Response.Status.FORBIDDEN, "Invalid path")
        }
        val file = File(basePath, relativePath)

        // Directories are refused as well, so only regular files are streamed.
        if (!file.exists() || !file.isFile) {
            return newErrorResponse("File not found: $path")
        }

        // The stream goes to the response with the file length. The response reads from it after
        // this method returns, so it is not closed here.
        return try {
            val fileInputStream = java.io.FileInputStream(file)
            val response = NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                getMimeType(file.name),
                fileInputStream,
                file.length()
            )
            // preview=1 asks the browser to show the file inline; any other value or no value
            // makes it a download.
            val disposition = if (params["preview"] == "1") "inline" else "attachment"
            response.addHeader("Content-Disposition", "$disposition; filename=\"${file.name}\"")
            response
        } catch (e: Exception) {
            Log.e(TAG, "Download error: ${e.message}")
            newErrorResponse("Failed to download file: ${e.message}")
        }
    }

    fun handleList(params: Map<String, String>): NanoHTTPD.Response {
        // A missing path is treated the same as an empty one and lists the root labels.
        val path = params["path"]?.let { java.net.URLDecoder.decode(it, "UTF-8") } ?: ""

        val shouldShowRoots = path.isEmpty()

        if (shouldShowRoots) {
            val jsonArray = JSONArray()
            // Each root is listed with its label as both path and name, so the client sends the
            // label back as the path.
            getRootDirs().forEach { (displayName, _) ->
                jsonArray.put(JSONObject().apply {
                    put("path", displayName)
                    put("name", displayName)
                })
            }
            return newJsonResponse(jsonArray.toString())
        }

        val (basePath, relativePath) = resolveRealPath(path)
        if (!staysInBase(relativePath)) {
            return newErrorResponse(NanoHTTPD.Response.Status.FORBIDDEN, "Invalid path")
        }
        // An empty relative path lists the base directory itself.
        val targetFile = if (relativePath.isEmpty()) File(basePath) else File(basePath, relativePath)

        // A missing target, or one that is not a directory, gives an empty array rather than an
        // error.
        if (!targetFile.exists() || !targetFile.isDirectory) {
            return newJsonResponse(JSONArray().toString())
        }

        // Checks the labels in the same order as resolveRealPath, so the prefixed paths resolve
        // back to the same root.
        val displayPrefix = when {
            path.contains(INTERNAL_SANDBOX) -> INTERNAL_SANDBOX
            path.contains(EXTERNAL_SANDBOX) -> EXTERNAL_SANDBOX
            else -> ""
        }

        val jsonArray = JSONArray()
        // Directories come first, then names compared case-insensitively. If listFiles returns
        // null, the array stays empty.
        targetFile.listFiles()
            ?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            ?.forEach { file ->
                jsonArray.put(JSONObject().apply {
                    val fullPath = file.absolutePath
                    // Strips the base prefix from the absolute path. With base /data/user/0/pkg,
                    // the file /data/user/0/pkg/files/a.txt becomes "files/a.txt" and is shown as
                    // "[内部沙盒]/files/a.txt". Size is added only for regular files.
                    val relativePathInBase = fullPath.substringAfter(basePath).trimStart('/')
                    val displayPath = if (displayPrefix.isNotEmpty()) {
                        "$displayPrefix/$relativePathInBase"
                    } else {
                        relativePathInBase
                    }
                    put("path", displayPath)
                    put("name", file.name)
                    if (file.isFile) {
                        put("size", file.length())
                    }
                })
            }

        return newJsonResponse(jsonArray.toString())
    }

    fun handleMove(params: Map<String, String>): NanoHTTPD.Response {
        val oldPath = params["oldPath"]?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            ?: return newErrorResponse("Missing oldPath parameter")
        val newPath = params["newPath"]?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            ?: return newErrorResponse("Missing newPath parameter")

        val (oldBasePath, oldRelativePath) = resolveRealPath(oldPath)
        val (newBasePath, newRelativePath) = resolveRealPath(newPath)
        if (!staysInBase(oldRelativePath) || !staysInBase(newRelativePath)) {
            return newErrorResponse(NanoHTTPD.Response.Status.FORBIDDEN, "Invalid path")
        }

        val oldFile = File(oldBasePath, oldRelativePath)
        val newFile = File(newBasePath, newRelativePath)

        if (!oldFile.exists()) {
            return newErrorResponse("Source file not found: $oldPath")
        }

        val success = try {
            // Within one base the move is a single renameTo, and its boolean is the result. Across
            // bases, for example internal to external, it copies with overwrite and then deletes
            // the source. The reported success is then the result of the delete. Exceptions from
            // either path report false.
            if (oldBasePath == newBasePath) {
                val renamed = oldFile.renameTo(newFile)
                renamed
            } else {
                oldFile.copyRecursively(newFile, overwrite = true)
                oldFile.deleteRecursively()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Move error: ${e.message}")
            false
        }

        val json = JSONObject().apply {
            put("success", success)
        }.toString()

        return newJsonResponse(json)
    }

    fun handleReplace(
        params: Map<String, String>,
        files: Map<String, String>,
        isMultipart: Boolean,
        bodyParsedSuccessfully: Boolean
    ): NanoHTTPD.Response {
        // This check runs before the try, so the finally cleanup of temp files does not run for
        // non-multipart requests.
        if (!isMultipart) {
            return newErrorResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "Content-Type must be multipart/form-data"
            )
        }

        val tempFile = files["file"]?.let { File(it) }
        // Every early return inside this try still passes through the finally block below.
        return try {
            if (!bodyParsedSuccessfully) {
                return newErrorResponse(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    "Failed to parse request body"
                )
            }

            // A missing or invalid path answers 400, not 500 as in the other handlers.
            val virtualPath = FileHandlerKt.decodeMultipartVirtualPath(params)
                ?: return newErrorResponse(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    "Missing or invalid path parameter"
                )

            if (tempFile == null) {
                return newErrorResponse(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    "Missing file parameter"
                )
            }

            if (!tempFile.exists() || !tempFile.isFile) {
                return newErrorResponse(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    "Invalid file parameter"
                )
            }

            val (basePath, relativePath) = resolveReplacementPath(virtualPath)
                ?: return newErrorResponse(
                    NanoHTTPD.Response.Status.FORBIDDEN,
                    "Invalid target path"
                )

            // resolveSandboxTarget returning null is treated as a forbidden target.
            val targetFile = FileHandlerKt.resolveSandboxTarget(basePath, relativePath)
                ?: return newErrorResponse(
                    NanoHTTPD.Response.Status.FORBIDDEN,
                    "Invalid target path"
                )

            // The log line records the virtual path, root, relative part and resolved target so a
            // failed lookup can be traced.
            if (!targetFile.exists()) {
                Log.e(
                    TAG,
                    "Replace target not found: virtualPath=$virtualPath, root=${basePath.absolutePath}, relativePath=$relativePath, target=${targetFile.absolutePath}"
                )
                return newErrorResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND,
                    "Target file not found: $virtualPath"
                )
            }

            // Existing non-regular targets answer 400, while missing targets answer 404 above.
            if (targetFile.isDirectory || !targetFile.isFile) {
                return newErrorResponse(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    "Target is not a regular file"
                )
            }

            // use closes the temp file's stream after TSFileReplacement.replace returns or throws.
            tempFile.inputStream().use { newContent ->
                TSFileReplacement.replace(newContent, targetFile)
            }
            newJsonResponse(JSONObject(mapOf("success" to true)).toString())
        } catch (e: Exception) {
            // Only a generic message goes back to the client; the exception is logged with its
            // stack trace.
            Log.e(TAG, "Replace error: ${e.message}", e)
            newErrorResponse(
                NanoHTTPD.Response.Status.INTERNAL_ERROR,
                "Failed to replace file"
            )
        } finally {
            // Deletes every uploaded temp file, not just the one under "file". A failed delete is
            // logged and does not change the response.
            files.values.forEach { tempPath ->
                val file = File(tempPath)
                if (file.exists() && !file.delete()) {
                    Log.w(TAG, "Failed to delete replace upload temp file: ${file.absolutePath}")
                }
            }
        }
    }

    fun handleUpload(params: Map<String, String>, files: Map<String, String>): NanoHTTPD.Response {
        // An empty or missing path uploads into the internal root.
        val basePath = params["path"]?.let { java.net.URLDecoder.decode(it, "UTF-8") } ?: ""
        val (targetBasePath, targetRelativePath) = if (basePath.isEmpty()) {
            Pair(internalRootDir, "")
        } else {
            resolveRealPath(basePath)
        }
        if (!staysInBase(targetRelativePath)) {
            return newErrorResponse(NanoHTTPD.Response.Status.FORBIDDEN, "Invalid path")
        }
        val targetDir = if (targetRelativePath.isEmpty()) File(targetBasePath) else File(targetBasePath, targetRelativePath)

        if (!targetDir.exists()) {
            // The result of mkdirs is ignored; a failure shows up later as copy errors.
            targetDir.mkdirs()
        }

        var uploadedCount = 0
        files.forEach { (key, tempPath) ->
            if (key.contains("file")) {
                val tempFile = File(tempPath)
                if (tempFile.exists()) {
                    val originalName = params[key] ?: "uploaded_file_${System.currentTimeMillis()}"
                    // Names such as "../x" are refused. A name like "sub/a.txt" passes and lands
                    // in a subdirectory of the target.
                    if (!staysInBase(originalName)) {
                        Log.e(TAG, "Upload error: invalid file name")
                        return@forEach
                    }
                    val targetFile = File(targetDir, originalName)
                    try {
                        // Overwrites any existing file. The temp file is deleted only after a
                        // successful copy. A failed copy is logged and skipped, so other files
                        // still upload.
                        tempFile.copyTo(targetFile, overwrite = true)
                        tempFile.delete()
                        uploadedCount++
                        Log.d(TAG, "Uploaded file: ${targetFile.absolutePath}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Upload error: ${e.message}")
                    }
                }
            }
        }

        val json = JSONObject().apply {
            // "success" is true when at least one file was copied. For example, two files with one
            // failing give true with uploadedCount 1.
            put("success", uploadedCount > 0)
            put("uploadedCount", uploadedCount)
        }.toString()

        return newJsonResponse(json)
    }
}
