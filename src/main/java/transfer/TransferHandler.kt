/*
 * Moves files and text between devices over HTTP, acting both as the sender and as the request
 * handlers of a receiving server. A file send runs on a four-thread pool. It posts a request to
 * /transfer/request, polls /transfer/status until the receiver decides, then posts the file in 1
 * MB multipart chunks to /transfer/upload. On the receiving side, handleTransferRequest records a
 * pending task and acceptTransfer or rejectTransfer sets its status. handleUpload appends each
 * chunk to a per-transfer cache file and saves it to Downloads after the last chunk. Both roles
 * share the tasks map keyed by transfer ID, and the host learns of changes only through the
 * nullable callback fields.
 */
package transfer

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import app.remote.RemoteDevice
import app.remote.TransferDirection
import app.remote.TransferRequest
import app.remote.TransferStatus
import app.remote.TransferTask
import app.remote.TransferType
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Handles file/text transfer operations over HTTP.
 * Supports chunked file upload with progress tracking.
 */
class TransferHandler(private val context: Context) {

    /**
     * Holds the network helpers and the sending worker; none of them touch instance state except
     * through the TransferHandler passed to sendFileWorker.
     */
    companion object {
        private const val LOG_TAG = "TransferHandler"
        /**
         * TRACE_TAG is a text prefix inside messages logged under LOG_TAG, not a separate log tag.
         */
        private const val TRACE_TAG = "TRANSFER_TRACE"
        /**
         * 1,048,576 bytes; it fixes both the sender's read buffer and the totalChunks value sent
         * with each chunk, which the receiver uses to spot the last one.
         */
        private const val CHUNK_SIZE = 1024 * 1024 // 1MB chunks
        /**
         * 30 seconds, applied to each connection's connect and read timeouts and also as the
         * overall deadline in pollRemoteStatus.
         */
        private const val TIMEOUT_MS = 30000
        /**
         * Pause between status polls; with the 30-second deadline this allows roughly 60 status
         * requests before giving up.
         */
        private const val POLL_INTERVAL_MS = 500L

        // HTTP POST (JSON)
        private fun httpPostJson(url: String, jsonBody: String): String? {
            // Returns the response body only for HTTP 200; any other status or any exception (bad
            // URL, timeout, refused connection) is logged and becomes null, so callers treat null
            // as no usable answer and never see an exception.
            return try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                // The whole body is written and the stream closed before responseCode is read,
                // which waits for the server's reply.
                conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.bufferedReader().readText()
                } else {
                    // The error body is read only for logging; a failure while reading it is
                    // swallowed so the method still returns null rather than throwing.
                    val error = try {
                        conn.errorStream?.bufferedReader()?.readText()
                    } catch (_: Exception) {
                        null
                    }
                    Log.e(LOG_TAG, "HTTP POST failed: ${conn.responseCode} $url, error: $error")
                    null
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "HTTP POST error: ${e.message}, url: $url")
                null
            }
        }

        // HTTP GET
        private fun httpGet(url: String): String? {
            // Same contract as httpPostJson: body on 200, null otherwise, logged at warning level;
            // pollRemoteStatus simply retries after a null.
            return try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.bufferedReader().readText()
                } else {
                    val error = try {
                        conn.errorStream?.bufferedReader()?.readText()
                    } catch (_: Exception) {
                        null
                    }
                    Log.w(LOG_TAG, "HTTP GET failed: ${conn.responseCode} $url, error: $error")
                    null
                }
            } catch (e: Exception) {
                Log.w(LOG_TAG, "HTTP GET error: ${e.message}, url: $url")
                null
            }
        }

        // Upload chunk via multipart/form-data
        private fun uploadChunk(
            url: String,
            transferId: String,
            chunkIndex: Int,
            totalChunks: Int,
            fileName: String,
            data: ByteArray
        ): String? {
            // Builds a multipart/form-data body by hand: five text fields, then one binary part
            // named file holding the chunk bytes, then the closing boundary. Returns the response
            // text on 200 and null on any failure, which sendFileWorker turns into an IOException.
            return try {
                // The boundary must not appear inside the body; it is derived from the current
                // time, so it changes per request.
                val boundary = "----WebKitFormBoundary${System.currentTimeMillis()}"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                // Text parts go through the PrintWriter while the chunk bytes go straight to the
                // raw stream; both share one underlying stream, so their order relies on the
                // explicit flushes below.
                conn.outputStream.use { output ->
                    val writer = PrintWriter(output.writer(Charsets.UTF_8), true)

                    // Each field is a boundary line, a Content-Disposition header, a blank line,
                    // the value and CRLF; for example name chunkIndex with value 2 produces four
                    // lines ending in 2.
                    fun writeFormField(name: String, value: String) {
                        writer.append("--$boundary\r\n")
                        writer.append("Content-Disposition: form-data; name=\"$name\"\r\n")
                        writer.append("\r\n")
                        writer.append(value)
                        writer.append("\r\n")
                    }

                    writeFormField("transferId", transferId)
                    writeFormField("chunkIndex", chunkIndex.toString())
                    writeFormField("totalChunks", totalChunks.toString())
                    writeFormField("fileName", fileName)
                    // The name is also sent Base64-encoded (NO_WRAP keeps it on one line) so the
                    // receiver's decodeFileName can prefer an exact UTF-8 copy over the plain
                    // fileName field.
                    val fileNameBase64 = Base64.encodeToString(
                        fileName.toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    )
                    writeFormField("fileNameBase64", fileNameBase64)

                    // The file part's filename is chunk_ plus the index, not the real name; the
                    // receiver takes the real name from the fields above.
                    writer.append("--$boundary\r\n")
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"chunk_$chunkIndex\"\r\n")
                    writer.append("Content-Type: application/octet-stream\r\n")
                    writer.append("Content-Transfer-Encoding: binary\r\n")
                    writer.append("\r\n")
                    // The writer was created with auto-flush, but auto-flush fires only on
                    // println, printf and format, not append, so this flush is what puts the part
                    // headers on the stream before the raw bytes; without it the headers would
                    // follow the data.
                    writer.flush()

                    // data may be the sender's reusable buffer, so it is fully written here before
                    // the caller's next read overwrites it.
                    output.write(data)
                    output.flush()

                    writer.append("\r\n")
                    // The trailing double dash marks the end of the multipart body.
                    writer.append("--$boundary--\r\n")
                    writer.flush()
                }

                // outputStream.use has closed the request body by now, so reading responseCode
                // completes the exchange.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.bufferedReader().readText()
                } else {
                    val error = try {
                        conn.errorStream?.bufferedReader()?.readText()
                    } catch (_: Exception) {
                        null
                    }
                    Log.e(LOG_TAG, "Upload chunk failed: ${conn.responseCode}, error: $error")
                    null
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error uploading chunk: ${e.message}")
                null
            }
        }

        // Worker function for file sending in thread pool
        private fun sendFileWorker(
            deviceIp: String,
            devicePort: Int,
            transferId: String,
            localDeviceId: String,
            deviceId: String,
            file: File,
            handler: TransferHandler,
            task: TransferTask,
            onProgress: ((Double) -> Unit)?
        ) {
            // Runs one complete send on an executor thread: the transfer request, the wait for the
            // receiver's decision, then the chunk loop. Every outcome is written into task and
            // reported through the handler's callbacks; exceptions never escape.
            try {
                // Send transfer request first
                val requestUrl = "http://$deviceIp:$devicePort/transfer/request"
                // The request carries the receiver's deviceId and this device's localDeviceId,
                // with the size taken from file.length() at this moment; the two trailing nulls
                // fill fields a file request leaves unset.
                val request = TransferRequest(
                    transferId,
                    localDeviceId,
                    deviceId,
                    TransferType.file,
                    file.name,
                    file.length(),
                    handler.mimeTypeOf(file.name),
                    null, null
                )

                val response = httpPostJson(requestUrl, request.toJson().toString())
                // null covers both an unreachable host and a non-200 reply, so both produce the
                // same connection-failure message.
                if (response == null) {
                    task.status = TransferStatus.failed
                    task.errorMessage = "无法连接目标设备 ($deviceIp:$devicePort)"
                    handler.onError?.invoke(transferId, task.errorMessage!!)
                    return
                }

                val responseJson = JSONObject(response)
                // A 200 reply without success true still counts as a refusal; its error field, if
                // present, goes into the message.
                val accepted = responseJson.optBoolean("success", false)

                if (!accepted) {
                    val errorDetail = JSONObject(response).optString("error", "未知错误")
                    task.status = TransferStatus.failed
                    task.errorMessage = "传输请求被拒绝: $errorDetail"
                    handler.onError?.invoke(transferId, task.errorMessage!!)
                    return
                }

                // Poll remote status
                val decision = handler.pollRemoteStatus(deviceIp, devicePort, transferId, task)
                when (decision) {
                    // Only accepted continues to the upload; rejected and cancelled end through
                    // onTransferChanged, while failed and the else branch report through onError.
                    TransferStatus.accepted -> {
                        task.status = TransferStatus.accepted
                    }

                    TransferStatus.rejected -> {
                        task.status = TransferStatus.rejected
                        task.completedAt = System.currentTimeMillis()
                        handler.onTransferChanged?.invoke(task)
                        return
                    }

                    TransferStatus.cancelled -> {
                        task.status = TransferStatus.cancelled
                        task.completedAt = System.currentTimeMillis()
                        handler.onTransferChanged?.invoke(task)
                        return
                    }

                    TransferStatus.failed -> {
                        task.status = TransferStatus.failed
                        task.errorMessage = "目标设备处理传输请求失败"
                        handler.onError?.invoke(transferId, task.errorMessage!!)
                        return
                    }

                    else -> {
                        task.status = TransferStatus.failed
                        task.errorMessage = "等待接收方确认超时"
                        handler.onError?.invoke(transferId, task.errorMessage!!)
                        return
                    }
                }

                // Upload file chunks
                task.status = TransferStatus.inProgress
                val uploadUrl = "http://$deviceIp:$devicePort/transfer/upload"
                // Ceiling division: a 2,621,440-byte file gives (2,621,440 + 1,048,575) /
                // 1,048,576 = 3 chunks, and an empty file gives 0.
                val chunkCount = ((file.length() + CHUNK_SIZE - 1) / CHUNK_SIZE).toInt()

                // An empty file produces no loop iterations, so one empty chunk with totalChunks 1
                // is sent first; the receiver treats chunk 0 of 1 as the last and saves an empty
                // file. The loop below then reads nothing and falls through to completed.
                if (chunkCount == 0) {
                    if (uploadChunk(uploadUrl, transferId, 0, 1, file.name, ByteArray(0)) == null) {
                        throw IOException("Failed to upload chunk 0")
                    }
                }

                file.inputStream().use { input ->
                    val buffer = ByteArray(CHUNK_SIZE)
                    var transferred = 0L
                    var chunkIndex = 0

                    while (true) {
                        // cancelTransfer sets this shared task to cancelled; checking before each
                        // read means a cancel takes effect at the next chunk boundary, not
                        // mid-upload. The throw lands in the catch below, which reports it as a
                        // cancel rather than a failure.
                        if (task.status == TransferStatus.cancelled) {
                            throw IOException("Transfer cancelled")
                        }

                        val bytesRead = input.read(buffer)
                        // read returns -1 at end of file, which ends the loop.
                        if (bytesRead <= 0) break

                        // A short read, normally the last one, is copied to its exact length; a
                        // full read sends the buffer itself, which can be reused because
                        // uploadChunk finishes writing before the next read.
                        val chunkData = if (bytesRead < CHUNK_SIZE) buffer.copyOf(bytesRead) else buffer

                        val uploadResponse = uploadChunk(
                            uploadUrl,
                            transferId,
                            chunkIndex,
                            chunkCount,
                            file.name,
                            chunkData
                        )
                        // Any failed chunk aborts the whole transfer; there is no retry.
                        if (uploadResponse == null) {
                            throw IOException("Failed to upload chunk $chunkIndex")
                        }

                        transferred += bytesRead
                        // Progress is bytes sent over file size: after the first 1,048,576-byte
                        // chunk of a 2,621,440-byte file it is 0.4.
                        val progress = transferred.toDouble() / file.length()
                        task.progress = progress
                        task.bytesTransferred = transferred

                        // The per-call lambda receives only the fraction; the handler-wide
                        // callback also gets the transfer ID and the byte count.
                        onProgress?.invoke(progress)
                        handler.onProgress?.invoke(transferId, progress, transferred)
                        chunkIndex++
                    }
                }

                // Reached after the last chunk, or after the single empty chunk for a zero-length
                // file.
                task.status = TransferStatus.completed
                task.progress = 1.0
                task.completedAt = System.currentTimeMillis()
                handler.onTransferChanged?.invoke(task)

            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error sending file: ${e.message}")
                // A cancel arrives here as the IOException thrown in the loop, so it is reported
                // as a state change, not an error; every other exception, including a JSON parse
                // failure of the request reply, marks the task failed.
                if (task.status == TransferStatus.cancelled) {
                    handler.onTransferChanged?.invoke(task)
                    return
                }
                task.status = TransferStatus.failed
                task.errorMessage = e.message
                handler.onError?.invoke(transferId, e.message ?: "Unknown error")
            }
        }
    }

    // Callbacks
    var onProgress: ((String, Double, Long) -> Unit)? = null
    /**
     * Fires on the completed, rejected and cancelled outcomes seen below; acceptTransfer and the
     * failure paths do not call it.
     */
    var onTransferChanged: ((TransferTask) -> Unit)? = null
    /**
     * Receives the transfer ID and a message.
     */
    var onError: ((String, String) -> Unit)? = null
    /**
     * Receives the sender's device ID and the decoded text.
     */
    var onTextReceived: ((String, String) -> Unit)? = null
    /**
     * Receives the sender's device ID, the saved location (a content URI string or a file path)
     * and the saved file name.
     */
    var onFileReceived: ((String, String, String) -> Unit)? = null
    /**
     * Fires for incoming file requests that wait for acceptTransfer or rejectTransfer; text
     * requests skip it.
     */
    var onRequestReceived: ((TransferRequest) -> Unit)? = null
    var onDeviceAnnounced: ((RemoteDevice) -> Unit)? = null

    /**
     * Holds both sent and received tasks keyed by transfer ID; nothing here removes entries, so
     * getTask and handleStatus can answer for finished transfers too.
     */
    private val tasks = ConcurrentHashMap<String, TransferTask>()
    /**
     * Incoming file requests awaiting a local decision; acceptTransfer and rejectTransfer remove
     * the entry.
     */
    private val pendingRequests = ConcurrentHashMap<String, TransferRequest>()
    /**
     * Maps a receiving transfer ID to its cache file while chunks arrive; the entry is removed on
     * completion or cancel.
     */
    private val tempFiles = ConcurrentHashMap<String, File>()
    /**
     * At most four file sends run at once; further startFileTransfer calls queue until a thread
     * frees up.
     */
    private val executor = Executors.newFixedThreadPool(4)

    // Get temp directory for incomplete transfers
    private fun getTempDir(): File {
        // Cache directory where incoming chunks are appended; a failed mkdirs is not checked here
        // and surfaces as an exception in handleUpload when writing.
        val dir = File(context.cacheDir, "garvira_transfer")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    // Get downloads directory for received files
    private fun getDownloadDir(): File {
        // Prefers the app-specific external Downloads folder and falls back to the public
        // Downloads directory only when that folder is unavailable or cannot be created.
        val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (externalDir != null && (externalDir.exists() || externalDir.mkdirs())) {
            return externalDir
        }
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * localPath is a content URI string for MediaStore saves or an absolute path otherwise;
     * storageType is mediaStore, file or cache.
     */
    private data class SavedReceiveFile(
        val localPath: String,
        val fileName: String,
        val storageType: String
    )

    private fun saveToDownloads(tempFile: File, fileName: String, mimeType: String): SavedReceiveFile {
        /**
         * MediaStore is tried first; only when it returns null is the file moved into a plain
         * directory.
         */
        val mediaStoreFile = saveToMediaStore(tempFile, fileName, mimeType)
        if (mediaStoreFile != null) {
            return mediaStoreFile
        }

        // Strip any directory parts so a remote name cannot leave the download directory
        val target = uniqueFile(getDownloadDir(), File(fileName).name)
        return try {
            // renameTo returns false rather than throwing, for example across file systems, and
            // then the copy-then-delete path runs.
            if (!tempFile.renameTo(target)) {
                // overwrite = true cannot replace an earlier download because uniqueFile already
                // chose a name that did not exist.
                tempFile.copyTo(target, overwrite = true)
                tempFile.delete()
            }
            // The storage label compares target with tempFile; a successful move or copy reports
            // file.
            SavedReceiveFile(target.absolutePath, target.name, if (target == tempFile) "cache" else "file")
        } catch (e: Exception) {
            Log.w(LOG_TAG, "$TRACE_TAG save to downloads failed, keep cache file=${tempFile.absolutePath} error=${e.message}")
            // If copying throws, the data is still in the cache file, so its path is reported with
            // storage cache instead of losing the file.
            SavedReceiveFile(tempFile.absolutePath, tempFile.name, "cache")
        }
    }

    private fun saveToMediaStore(tempFile: File, fileName: String, mimeType: String): SavedReceiveFile? {
        val resolver = context.contentResolver
        // RELATIVE_PATH places the entry in the shared Downloads collection.
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/"
        Log.i(
            LOG_TAG,
            "$TRACE_TAG save to MediaStore start name=$fileName mime=$mimeType relativePath=$relativePath temp=${tempFile.absolutePath}"
        )
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // IS_PENDING 1 keeps the new entry hidden from other apps until its bytes are written;
            // the update below sets it to 0 to publish it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert means MediaStore could not create the row, and the caller falls back to a
        // direct file save.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            // A null stream is turned into an exception so the catch block removes the
            // half-created row.
            resolver.openOutputStream(uri)?.use { output ->
                tempFile.inputStream().use { input -> input.copyTo(output) }
            } ?: throw IOException("openOutputStream returned null")
            val publish = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, publish, null, null)
            // The cache copy is deleted only after the data has been published.
            tempFile.delete()
            Log.i(LOG_TAG, "$TRACE_TAG save to MediaStore success uri=$uri")
            SavedReceiveFile(uri.toString(), fileName, "mediaStore")
        } catch (e: Exception) {
            Log.w(LOG_TAG, "$TRACE_TAG save to MediaStore failed uri=$uri error=${e.message}")
            // The row is deleted on any failure so no pending, incomplete entry is left behind;
            // the temp file is kept for the fallback path.
            resolver.delete(uri, null, null)
            null
        }
    }

    /**
     * Returns a name in dir that does not exist yet. The extension starts at the first dot, so
     * report.tar.gz becomes report_1.tar.gz, then report_2.tar.gz and so on; .env has its dot at 0
     * and keeps the whole name as base, giving .env_1.
     */
    private fun uniqueFile(dir: File, fileName: String): File {
        if (!dir.exists()) dir.mkdirs()
        val direct = File(dir, fileName)
        if (!direct.exists()) return direct

        val dot = fileName.indexOf('.')
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        var index = 1
        var candidate = File(dir, "${base}_${index}${ext}")
        while (candidate.exists()) {
            index++
            candidate = File(dir, "${base}_${index}${ext}")
        }
        return candidate
    }

    // Start a file transfer (client side)
    fun startFileTransfer(
        deviceId: String,
        deviceIp: String,
        devicePort: Int,
        filePath: String,
        localDeviceId: String = "",
        onProgress: ((Double) -> Unit)?
    ): String {
        // The ID is generated before the existence check, so a missing file still yields an ID,
        // reported through onError and returned to the caller.
        val transferId = UUID.randomUUID().toString()
        val file = File(filePath)

        if (!file.exists()) {
            onError?.invoke(transferId, "File not found: $filePath")
            return transferId
        }

        // Sending tasks start pending with an empty remote display name; the last argument, which
        // holds the text in sendText, stays null for files.
        val task = TransferTask(
            transferId,
            TransferType.file,
            TransferDirection.sending,
            deviceId,
            "",
            file.name,
            file.length(),
            mimeTypeOf(file.name),
            TransferStatus.pending,
            0.0, 0L, null, System.currentTimeMillis(), null, null, null
        )
        // The task is stored before the worker starts, so cancelTransfer and getTask can reach it
        // right away.
        tasks[transferId] = task

        // Returns without waiting; the outcome is reported only through task fields and callbacks.
        executor.submit {
            sendFileWorker(deviceIp, devicePort, transferId, localDeviceId, deviceId, file, this, task, onProgress)
        }

        return transferId
    }

    // Poll remote status until it leaves pending, the task is cancelled, or timeout
    private fun pollRemoteStatus(
        deviceIp: String,
        devicePort: Int,
        transferId: String,
        task: TransferTask
    ): TransferStatus? {
        // The deadline covers the whole wait, not each request: with 500 ms sleeps plus request
        // time the loop makes at most about 60 attempts.
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        // URL-encoding keeps the ID intact as a query value.
        val statusUrl = "http://$deviceIp:$devicePort/transfer/status?transferId=${URLEncoder.encode(transferId, "UTF-8")}"
        
        while (System.currentTimeMillis() < deadline) {
            // Checking the shared task lets a local cancel stop the wait without another request.
            if (task.status == TransferStatus.cancelled) return TransferStatus.cancelled

            // A null, from an unreachable host or a non-200 such as the 500 for an unknown ID,
            // just leads to another attempt after the sleep.
            val response = httpGet(statusUrl)
            if (response != null) {
                // A 200 body that is not valid JSON throws here; the exception reaches
                // sendFileWorker's catch and fails the task.
                val json = JSONObject(response)
                val statusStr = json.optString("status", "")
                if (statusStr.isNotEmpty()) {
                    // An unknown status name is treated like pending instead of ending the wait.
                    val remoteStatus = runCatching { TransferStatus.valueOf(statusStr) }.getOrNull()
                    if (remoteStatus != null && remoteStatus != TransferStatus.pending) {
                        return remoteStatus
                    }
                }
            }
            // Sleeping on the executor thread holds one of the four pool threads for the whole
            // wait.
            Thread.sleep(POLL_INTERVAL_MS)
        }
        return null
    }

    // Send text message
    fun sendText(
        deviceId: String,
        deviceIp: String,
        devicePort: Int,
        text: String,
        localDeviceId: String,
        localDeviceName: String,
        localDevicePlatform: String
    ): Boolean {
        // Runs synchronously on the calling thread and returns whether the receiver replied with
        // success true; text has no request or acceptance step and travels in a single POST.
        return try {
            val transferId = UUID.randomUUID().toString()
            val task = TransferTask(
                transferId,
                TransferType.text,
                TransferDirection.sending,
                deviceId,
                "",
                "文字",
                text.length.toLong(),
                "text/plain",
                TransferStatus.inProgress,
                0.0, 0L, null, System.currentTimeMillis(), null, null, text
            )
            // The task is stored before the request so it is visible while the POST is in flight.
            tasks[transferId] = task

            val url = "http://$deviceIp:$devicePort/transfer/text"
            val payload = JSONObject().apply {
                put("transferId", transferId)
                put("fromDeviceId", localDeviceId)
                put("senderName", localDeviceName)
                put("senderPlatform", localDevicePlatform)
                put("text", text)
                // Both the plain text and a Base64 copy are sent; the receiver's decodeText
                // prefers the Base64 copy.
                put("textBase64", Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            }

            val response = httpPostJson(url, payload.toString())
            // A missing reply, a non-200 status or a reply without success true all count as
            // failure.
            val success = response?.let { JSONObject(it).optBoolean("success", false) } ?: false

            if (success) {
                task.status = TransferStatus.completed
                task.progress = 1.0
                // bytesTransferred counts UTF-16 characters, not encoded bytes, matching the size
                // recorded when the task was created.
                task.bytesTransferred = text.length.toLong()
                task.completedAt = System.currentTimeMillis()
            } else {
                task.status = TransferStatus.failed
                task.errorMessage = "文本发送失败"
            }
            success
        } catch (e: Exception) {
            // Exceptions are logged and turned into false instead of propagating.
            Log.e(LOG_TAG, "Error sending text: ${e.message}")
            false
        }
    }

    // Server side: Handle transfer request from remote
    fun handleTransferRequest(body: String): Response {
        // Registers an incoming transfer. Text requests are accepted at once and answered with
        // status accepted; file requests are stored as pending and announced through
        // onRequestReceived. While they wait for acceptTransfer or rejectTransfer, the sender's
        // pollRemoteStatus keeps seeing pending through handleStatus.
        return try {
            val json = JSONObject(body)
            // Parse errors from the body or from fromJson fall into the catch and come back as a
            // 500 error response.
            val request = TransferRequest.Companion().fromJson(json)

            // The sender's request ID becomes the key for tasks and pendingRequests, so later
            // upload and status calls must use the same ID.
            val transferId = request.requestId
            val type = request.transferType
            val fileName = request.fileName
            val fileSize = request.fileSize

            Log.i(LOG_TAG, "$TRACE_TAG request received id=$transferId type=$type name=$fileName size=$fileSize")

            if (type == TransferType.text) {
                val task = TransferTask(
                    transferId,
                    type,
                    TransferDirection.receiving,
                    request.senderDeviceId,
                    request.senderDisplayName,
                    "文字",
                    fileSize,
                    request.contentType,
                    TransferStatus.accepted,
                    0.0, 0L, null, System.currentTimeMillis(), null, null, null
                )
                // A repeated request with the same ID replaces the existing task.
                tasks[transferId] = task

                return jsonResponse(JSONObject().apply {
                    put("success", true)
                    put("transferId", transferId)
                    put("status", TransferStatus.accepted.name)
                })
            }

            pendingRequests[transferId] = request
            onRequestReceived?.invoke(request)

            // Create task
            val task = TransferTask(
                transferId,
                type,
                TransferDirection.receiving,
                request.senderDeviceId,
                request.senderDisplayName,
                fileName,
                fileSize,
                request.contentType,
                TransferStatus.pending,
                0.0, 0L, null, System.currentTimeMillis(), null, null, null
            )
            tasks[transferId] = task

            // Unlike the text branch, this reply carries no status, so the sender learns the
            // decision only by polling.
            jsonResponse(JSONObject().apply {
                put("success", true)
                put("transferId", transferId)
            })
        } catch (e: Exception) {
            Log.e(LOG_TAG, "TRANSFER_TRACE request parse failed body=$body")
            Log.e(LOG_TAG, "Error handling transfer request: ${e.message}")
            errorResponse("Invalid request: ${e.message}")
        }
    }

    // Client receives response to proposed transfer
    fun handleResponse(body: String): Response {
        // Applies a remote accept or reject decision to a task already in the map; an unknown ID
        // is ignored and still answered with success true. getString and getBoolean throw on a
        // missing key, which yields a 500 error response.
        return try {
            val json = JSONObject(body)
            val transferId = json.getString("transferId")
            val accepted = json.getBoolean("accepted")

            Log.d(LOG_TAG, "Transfer $transferId ${if (accepted) "accepted" else "rejected"}")

            // Update task status if exists
            tasks[transferId]?.let { task ->
                task.status = if (accepted) TransferStatus.accepted else TransferStatus.rejected
                // Only a rejection records completedAt and notifies; acceptance just changes the
                // status.
                if (!accepted) {
                    task.completedAt = System.currentTimeMillis()
                    onTransferChanged?.invoke(task)
                }
            }

            jsonResponse(JSONObject().apply {
                put("success", true)
            })
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error handling transfer response: ${e.message}")
            errorResponse("Invalid response: ${e.message}")
        }
    }

    // Server: Handle file upload (multipart)
    fun handleUpload(params: Map<String, String>, files: Map<String, String>): Response {
        // Receives one chunk per call: params holds the form fields and files maps a part name to
        // a path whose file holds that part's bytes. Chunks are appended in arrival order to one
        // cache file; chunkIndex does not position them, so they must arrive in order.
        return try {
            val transferId = params["transferId"] ?: return errorResponse("Missing transferId")
            // Missing or non-numeric values default to chunk 0 of 1, which the completion test
            // below treats as the last chunk.
            val chunkIndex = params["chunkIndex"]?.toIntOrNull() ?: 0
            val totalChunks = params["totalChunks"]?.toIntOrNull() ?: 1
            val fileName = decodeFileName(params["fileNameBase64"], params["fileName"])

            Log.i(LOG_TAG, "$TRACE_TAG upload request id=$transferId chunk=$chunkIndex/$totalChunks name=$fileName params=${params.keys} files=${files.keys}")

            // Only transfers that were accepted or are already receiving take chunks; pending,
            // rejected, cancelled and completed ones get a 500 response, which the sender turns
            // into a failed chunk.
            val task = tasks[transferId] ?: return errorResponse("Transfer not found")
            if (task.status != TransferStatus.accepted && task.status != TransferStatus.inProgress) {
                Log.w(LOG_TAG, "$TRACE_TAG upload rejected id=$transferId currentStatus=${task.status}")
                return errorResponse("Transfer not accepted: ${task.status}")
            }

            // Get uploaded file
            val uploadPath = files["file"] ?: return errorResponse("No file uploaded")
            val uploadFile = File(uploadPath)

            // Get or create temp file
            val tempDir = getTempDir()
            // The path is built from the remote transferId, and an ID containing ../ could resolve
            // elsewhere, so the canonical parent must equal the temp directory itself.
            val candidateTemp = File(tempDir, "transfer_${transferId}.tmp")
            if (candidateTemp.canonicalFile.parentFile != tempDir.canonicalFile) {
                return errorResponse("Invalid transferId")
            }
            // The first chunk creates the map entry; later chunks of the same transfer reuse it.
            val tempFile = tempFiles.getOrPut(transferId) {
                candidateTemp
            }

            // Append chunk to temp file.
            FileOutputStream(tempFile, true).use { output ->
                if (uploadPath.isNotEmpty()) {
                    // The stream above is opened in append mode, so this chunk follows earlier
                    // ones; an empty uploadPath copies nothing but the file is still created.
                    uploadFile.inputStream().use { input ->
                        input.copyTo(output)
                    }
                }
            }

            // received is the cache file's total length, so it counts all chunks so far, not just
            // this one.
            val received = tempFile.length()
            // With a known size, progress is bytes over size; with size 0 it falls back to chunks,
            // e.g. chunk 0 of 1 gives (0 + 1) / 1 = 1.0.
            val progress = if (task.fileSize > 0) {
                received.toDouble() / task.fileSize
            } else {
                (chunkIndex + 1).toDouble() / totalChunks
            }

            task.progress = progress
            task.bytesTransferred = received
            task.status = TransferStatus.inProgress

            onProgress?.invoke(transferId, progress, received)

            // Either test ends the transfer: chunk index 2 when totalChunks is 3, or a received
            // length reaching fileSize. For the 2,621,440-byte example both fire on the third
            // chunk.
            val isCompleted = chunkIndex >= totalChunks - 1 || (task.fileSize > 0 && received >= task.fileSize)

            if (isCompleted) {
                // Saving moves or copies the cache file away, so the tempFiles entry is dropped
                // right after.
                val saved = saveToDownloads(tempFile, fileName, task.mimeType)

                tempFiles.remove(transferId)
                task.status = TransferStatus.completed
                task.progress = 1.0
                task.completedAt = System.currentTimeMillis()
                task.localPath = saved.localPath
                Log.i(LOG_TAG, "$TRACE_TAG receive file completed id=$transferId name=${saved.fileName} path=${saved.localPath} storage=${saved.storageType}")

                onTransferChanged?.invoke(task)
                // Both callbacks report the saved location, which may be a content URI rather than
                // a file path.
                onFileReceived?.invoke(task.remoteDeviceId, saved.localPath, saved.fileName)
            }

            jsonResponse(JSONObject().apply {
                put("success", true)
                put("received", received)
                put("progress", progress)
            })
        } catch (e: Exception) {
            Log.e(LOG_TAG, "$TRACE_TAG upload failed error=${e.message}", e)
            Log.e(LOG_TAG, "Error handling upload: ${e.message}")
            errorResponse("Upload error: ${e.message}")
        }
    }

    /**
     * Prefers the Base64 name; an undecodable value or one that decodes to empty falls back to the
     * plain field, and a missing plain field gives file.
     */
    private fun decodeFileName(fileNameBase64: String?, fallback: String?): String {
        if (!fileNameBase64.isNullOrEmpty()) {
            val decoded = runCatching {
                String(Base64.decode(fileNameBase64, Base64.DEFAULT), Charsets.UTF_8)
            }.getOrNull()
            if (!decoded.isNullOrEmpty()) return decoded
        }
        return fallback ?: "file"
    }

    /**
     * Prefers textBase64; if decoding throws, runCatching absorbs it and the plain text field is
     * used. The return inside runCatching leaves decodeText directly because the lambda is
     * inlined.
     */
    private fun decodeText(json: JSONObject): String {
        val encoded = json.optString("textBase64")
        if (encoded.isNotBlank()) {
            runCatching {
                return String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
            }
        }
        return json.optString("text")
    }

    // Server: Handle text message
    fun handleText(body: String): Response {
        // Records a text message in one step: it reuses a task created by handleTransferRequest if
        // the sender sent a request first, or creates an accepted one, so text never waits for
        // acceptTransfer.
        return try {
            val json = JSONObject(body)
            val transferId = json.getString("transferId")
            val senderId = json.getString("fromDeviceId")
            val text = decodeText(json)
            // A blank name falls back to the sender's ID when the task is created.
            val senderName = json.optString("senderName").takeIf { it.isNotBlank() }

            Log.d(LOG_TAG, "Received text from $senderId")

            val task = tasks[transferId] ?: TransferTask(
                transferId,
                TransferType.text,
                TransferDirection.receiving,
                senderId,
                senderName ?: senderId,
                "文字",
                text.length.toLong(),
                "text/plain",
                TransferStatus.accepted,
                0.0, 0L, null, System.currentTimeMillis(), null, null, null
            ).also { tasks[transferId] = it }

            // Tasks already rejected, cancelled or failed refuse the text; every other status ends
            // as completed below.
            if (task.status == TransferStatus.rejected || task.status == TransferStatus.cancelled || task.status == TransferStatus.failed) {
                return errorResponse("Transfer not available: ${task.status}")
            } else if (task.status == TransferStatus.pending) {
                task.status = TransferStatus.accepted
            }

            task.status = TransferStatus.completed
            task.progress = 1.0
            task.bytesTransferred = text.length.toLong()
            task.completedAt = System.currentTimeMillis()
            // The text is kept on the task so it can be read back through getTask.
            task.textContent = text

            onTextReceived?.invoke(senderId, text)
            onTransferChanged?.invoke(task)

            jsonResponse(JSONObject().apply { put("success", true) })
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error handling text: ${e.message}")
            errorResponse("Text error: ${e.message}")
        }
    }

    /**
     * Serves the sender's pollRemoteStatus: the whole task is serialised and the poll reads only
     * its status key. An unknown ID gives a 500 response, which the poller treats like no answer.
     */
    fun handleStatus(params: Map<String, String>): Response {
        val transferId = params["transferId"] ?: return errorResponse("Missing transferId")
        val task = tasks[transferId]
        Log.i(LOG_TAG, "$TRACE_TAG status query id=$transferId found=${task != null} status=${task?.status}")
        return if (task != null) jsonResponse(task.toJson()) else errorResponse("Transfer not found")
    }

    // Server: Handle device announcement
    fun handleAnnounce(body: String): Response {
        return try {
            val json = JSONObject(body)
            val device = RemoteDevice.companion.fromJson(json)

            // Rejects announcements with an empty ID or IP address or a zero port; anything else
            // is passed to onDeviceAnnounced as parsed.
            if (device.id.isEmpty() || device.ipAddress.isEmpty() || device.portNumber == 0) {
                return errorResponse("Invalid device info")
            }

            Log.i(LOG_TAG, "Device announced: ${device.deviceName} (${device.ipAddress}:${device.portNumber})")
            onDeviceAnnounced?.invoke(device)

            jsonResponse(JSONObject().apply { put("success", true) })
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error handling announce: ${e.message}")
            errorResponse("Announce error: ${e.message}")
        }
    }

    // Server: Accept/reject pending transfer
    fun acceptTransfer(transferId: String): Boolean {
        // Only changes the status, which handleStatus then reports to the polling sender; no
        // callback fires. An ID with no task returns false.
        val task = tasks[transferId] ?: return false
        task.status = TransferStatus.accepted
        pendingRequests.remove(transferId)
        Log.i(LOG_TAG, "$TRACE_TAG accept transfer id=$transferId")
        return true
    }

    /**
     * Same lookup as acceptTransfer; the sender's poll sees rejected and stops without uploading.
     */
    fun rejectTransfer(transferId: String): Boolean {
        val task = tasks[transferId] ?: return false
        task.status = TransferStatus.rejected
        task.completedAt = System.currentTimeMillis()
        pendingRequests.remove(transferId)
        Log.i(LOG_TAG, "$TRACE_TAG reject transfer id=$transferId")
        return true
    }

    // Cancel ongoing transfer
    fun cancelTransfer(transferId: String): Boolean {
        // Works in both directions: a sender's worker sees cancelled before its next chunk, and a
        // receiver refuses further chunks because handleUpload takes only accepted or inProgress
        // transfers.
        val task = tasks[transferId] ?: return false
        task.status = TransferStatus.cancelled
        task.completedAt = System.currentTimeMillis()

        // Clean up temp file
        tempFiles.remove(transferId)?.delete()

        return true
    }

    fun getTask(transferId: String): TransferTask? = tasks[transferId]

    fun getActiveTasks(): List<TransferTask> {
        // isActive is defined on TransferTask; this only filters the map's current values.
        return tasks.values.filter { it.isActive }
    }

    private fun mimeTypeOf(fileName: String): String {
        // Takes the part after the last dot, lowercased: photo.JPG maps to image/jpeg, and a name
        // without a dot gives an empty extension and the octet-stream default.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "txt" -> "text/plain"
            "json" -> "application/json"
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }

    /**
     * Every error is sent as HTTP 500 with a JSON error field, whatever its cause; this file's
     * HTTP helpers turn any non-200 reply into null.
     */
    private fun errorResponse(message: String): Response {
        return newFixedLengthResponse(
            Response.Status.INTERNAL_ERROR,
            "application/json",
            JSONObject(mapOf("error" to message)).toString()
        )
    }

    /**
     * Success replies are 200 with the given JSON as the body.
     */
    private fun jsonResponse(json: JSONObject): Response {
        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString())
    }
}
