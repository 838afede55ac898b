/*
 * Copies bundled Android assets into a directory chosen by the Dart side and reports the results
 * over a method channel. Calls arrive in onMethodCall. The two copy calls check targetDir and the
 * context, then do their work on a new background thread. Their results and all log messages are
 * posted back through the main-looper handler. Configs are copied by walking the "effect/config"
 * asset folder recursively. Models are listed in a JSON manifest under ts_resources, and each one
 * is copied into a subfolder named after its md5 field, then its length is checked. Either
 * onAttachedToEngine or attach must run before any call so that the channel and context are set.
 */
package zaltelix

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import org.json.JSONArray

class ZalteLixPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    companion object {
        const val CHANNEL_NAME = "com.cyvaza.cheese.pre_copy"
        const val TAG = "【ZalteLix-Android】"
        /**
         * Buffer size in bytes that both copy paths pass to copyTo.
         */
        const val BUFFER_SIZE = 8192
    }

    /**
     * One manifest item. The hash is used both as the asset name under ts_resources and as the
     * target file name. The md5 names the subfolder under targetDir. The size is compared with the
     * copied file's length.
     */
    data class ResourceEntry(
        val md5: String,
        val hash: String,
        val size: Long
    ) {
        val fileName: String
            get() = hash

        val directoryName: String
            get() = md5

        val expectedSize: Long
            get() = size
    }

    /**
     * Reading this before onAttachedToEngine or attach throws. In sendLogToChannel that exception
     * is caught like any other.
     */
    lateinit var channel: MethodChannel
    /**
     * Stays null until attached. The copy handlers reply NO_CONTEXT, and isBuiltinModelReady
     * replies false, while it is null.
     */
    var context: android.content.Context? = null
    /**
     * Copying runs on worker threads, but Flutter platform channels expect main-thread use. For
     * this reason, log calls and copy replies are posted here.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Returns before the message is sent. Messages reach Dart in the order they were posted.
     */
    private fun postLog(level: String, message: String) {
        handler.post {
            this@ZalteLixPlugin.sendLogToChannel(level, message)
        }
    }

    private fun sendLogToChannel(level: String, message: String) {
        try {
            channel.invokeMethod(
                "log",
                mapOf(
                    "level" to level,
                    "tag" to TAG,
                    "message" to message
                )
            )
        } catch (e: Exception) {
            // 静默丢弃日志发送失败
        }
    }

    /**
     * Argument errors are answered at once on the calling thread. Otherwise the reply comes later
     * from copyEffectConfigs, as the copied file count or COPY_ERROR.
     */
    fun handleZalteLixEffectConfigs(call: MethodCall, result: MethodChannel.Result) {
        val targetDir = call.argument<String>("targetDir")
        if (targetDir == null) {
            result.error("INVALID_ARGS", "targetDir is required", null)
            return
        }
        val ctx = this@ZalteLixPlugin.context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Application context not available", null)
            return
        }
        // Every call starts its own thread, so the asset I/O never blocks the caller.
        thread {
            copyEffectConfigs(
                targetDir,
                ctx,
                result
            )
        }
    }

    /**
     * Replies in the same way as the config handler, but with the model count. That count is 0
     * when the manifest yields no entries.
     */
    fun handleZalteLixModels(call: MethodCall, result: MethodChannel.Result) {
        val targetDir = call.argument<String>("targetDir")
        if (targetDir == null) {
            result.error("INVALID_ARGS", "targetDir is required", null)
            return
        }
        val ctx = this@ZalteLixPlugin.context
        if (ctx == null) {
            result.error("NO_CONTEXT", "Application context not available", null)
            return
        }
        thread {
            copyModels(
                targetDir,
                ctx,
                result
            )
        }
    }

    /// 同步检测一个内置模型文件（位于 assets/ts_resources/）是否存在于当前 APK 中。
    fun isBuiltinModelReady(call: MethodCall, result: MethodChannel.Result) {
        val fileId = call.argument<String>("fileId")
        val ctx = this@ZalteLixPlugin.context
        // Rejects any separator and the dot names, so fileId can only name a direct child of
        // ts_resources. For example, "../x" contains '/' and gets false, not an error.
        if (fileId.isNullOrEmpty() || ctx == null ||
            fileId.contains('/') || fileId.contains('\\') ||
            fileId == "." || fileId == ".."
        ) {
            // 拒绝非法 fileId
            result.success(false)
            return
        }
        try {
            // The stream is opened and closed at once. Any exception, such as a missing asset,
            // turns into false.
            ctx.assets.open("ts_resources/$fileId").use {  /* 仅检查打开成功 */ }
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }


    /**
     * The level strings "d" and "e" are passed to Dart unchanged in the log call's map.
     */
    fun logDebug(message: String) {
        postLog(
            "d",
            message
        )
    }

    fun logError(message: String) {
        postLog(
            "e",
            message
        )
    }


    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(
                binding.binaryMessenger,
                CHANNEL_NAME
            )
        // Registered before the context is stored. A call arriving in between would see a null
        // context and be answered with NO_CONTEXT.
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the call handler is cleared. The channel and context keep their values.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Any method name not listed here gets notImplemented.
        when (call.method) {
            "zalteLixEffectConfigs" -> this@ZalteLixPlugin.handleZalteLixEffectConfigs(
                call,
                result
            )

            "zalteLixModels" -> this@ZalteLixPlugin.handleZalteLixModels(
                call,
                result
            )

            "isBuiltinModelReady" -> this@ZalteLixPlugin.isBuiltinModelReady(
                call,
                result
            )

            else -> result.notImplemented()
        }
    }

    /**
     * Runs on a worker thread. copyAssetTree catches per-file failures itself, so this catch only
     * sees exceptions that escape it, such as one thrown while listing assets.
     */
    private fun copyEffectConfigs(
        targetDir: String,
        context: android.content.Context,
        result: MethodChannel.Result,
    ) {
        try {
            logDebug("开始拷贝配置: targetDir=$targetDir")
            logDebug("配置源路径: assets/effect/config/")

            // The count includes files that already existed at the target.
            val fileCount = copyAssetTree(
                context,
                "effect/config",
                targetDir,
            )

            logDebug("配置拷贝完成, 文件数: $fileCount")
            this@ZalteLixPlugin.handler.post {
                this@ZalteLixPlugin.notifyEffectConfigSuccess(
                    result,
                    fileCount,
                )
            }
        } catch (e: Exception) {
            logError("配置拷贝异常: ${e.message}")
            this@ZalteLixPlugin.handler.post {
                this@ZalteLixPlugin.notifyCopyError(
                    result,
                    e,
                )
            }
        }
    }

    private fun notifyCopyError(
        result: MethodChannel.Result,
        e: Exception,
    ) {
        // The error message can be null if the exception has none.
        result.error(
            "COPY_ERROR",
            e.message,
            null,
        )
    }

    private fun notifyEffectConfigSuccess(
        result: MethodChannel.Result,
        count: Int,
    ) {
        result.success(count)
    }

    /**
     * Runs on a worker thread and posts exactly one reply along every path: 0, the count, or
     * COPY_ERROR.
     */
    private fun copyModels(
        targetDir: String,
        context: android.content.Context,
        result: MethodChannel.Result,
    ) {
        try {
            logDebug("开始拷贝模型: targetDir=$targetDir")
            logDebug("模型源路径: assets/ts_resources/")

            val resources = readResourceManifest(context)
            // A missing or malformed manifest and one whose entries were all filtered look the
            // same here. Each is answered as success with 0, not as an error.
            if (resources.isEmpty()) {
                logError("resources.json 为空或解析失败，跳过模型拷贝")
                this@ZalteLixPlugin.handler.post {
                    this@ZalteLixPlugin.notifyNoModels(
                        result
                    )
                }
                return
            }

            logDebug("读取到 ${resources.size} 个模型映射")
            val fileCount = copyModelFiles(
                context,
                resources,
                targetDir,
            )

            // The first number counts files present after the run. It can be lower than the
            // manifest size when copies fail.
            logDebug("模型拷贝完成, 文件数: $fileCount/${resources.size}")
            this@ZalteLixPlugin.handler.post {
                this@ZalteLixPlugin.notifyModelsSuccess(
                    result,
                    fileCount,
                )
            }
        } catch (e: Exception) {
            logError("模型拷贝异常: ${e.message}")
            this@ZalteLixPlugin.handler.post {
                this@ZalteLixPlugin.notifyModelCopyError(
                    result,
                    e,
                )
            }
        }
    }

    private fun notifyNoModels(result: MethodChannel.Result) {
        result.success(0)
    }

    private fun notifyModelsSuccess(
        result: MethodChannel.Result,
        count: Int,
    ) {
        result.success(count)
    }

    private fun notifyModelCopyError(
        result: MethodChannel.Result,
        e: Exception,
    ) {
        result.error(
            "COPY_ERROR",
            e.message,
            null,
        )
    }

    /**
     * Expects a JSON array of objects with hash, md5 and size. A single bad item throws and drops
     * the whole list. For example, a missing "md5" at index 5 makes the method return an empty
     * list, even if items 0 to 4 were fine.
     */
    fun readResourceManifest(context: android.content.Context): List<ResourceEntry> {
        try {
            val manifestJson = context.assets
                .open("ts_resources/resources.json")
                .bufferedReader()
                .use {
                    it.readText()
                }

            val jsonArray = JSONArray(manifestJson)
            val resources = mutableListOf<ResourceEntry>()
            var hiddenFiltered = 0

            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val hash = item.getString("hash")
                // 过滤隐藏文件条目（如 .DS_Store）
                if (hash.startsWith(".")) {
                    hiddenFiltered++
                    continue
                }
                resources.add(
                    ResourceEntry(
                        md5 = item.getString("md5"),
                        hash = hash,
                        size = item.getLong("size"),
                    ),
                )
            }

            if (hiddenFiltered > 0) {
                logDebug("manifest 过滤 $hiddenFiltered 个隐藏文件条目 (如 .DS_Store)")
            }
            return resources
        } catch (e: Exception) {
            logError("读取 resources.json 失败: ${e.message}")
            return emptyList()
        }
    }

    /** 绑定到给定的 BinaryMessenger */
    fun attach(
        context: android.content.Context,
        messenger: io.flutter.plugin.common.BinaryMessenger,
    ): ZalteLixPlugin {
        // Does the same setup as onAttachedToEngine, but for any messenger. It stores the
        // application context and returns this so calls can be chained.
        this.channel =
            MethodChannel(
                messenger,
                CHANNEL_NAME,
            )
        this.channel.setMethodCallHandler(this)
        this.context = context.applicationContext
        return this
    }

    /**
     * Copies ts_resources/<hash> to targetDir/<md5>/<hash> for each entry and returns how many
     * targets exist afterwards. For example, take three entries: one already present, one copied
     * with a matching size, and one with a wrong size. The result is 2 (skipped 1, copied 1), and
     * the third file is deleted.
     */
    fun copyModelFiles(
        context: android.content.Context,
        resources: List<ResourceEntry>,
        targetDir: String,
    ): Int {
        var fileCount = 0
        var copiedCount = 0
        var skippedCount = 0

        for (resource in resources) {
            val dirPath = File(
                targetDir,
                resource.directoryName,
            )
            val filePath = File(
                dirPath,
                resource.fileName,
            )
            try {
                // An existing file is counted without checking its size, and it is never
                // rewritten.
                if (filePath.exists()) {
                    fileCount++
                    skippedCount++
                    continue
                }

                dirPath.mkdirs()

                context.assets
                    .open("ts_resources/${resource.fileName}")
                    .use { input ->
                        FileOutputStream(filePath).use { output ->
                            input.copyTo(
                                output,
                                BUFFER_SIZE,
                            )
                        }
                    }

                // A file named resources.json is accepted whatever its size. Every other file must
                // match its manifest size exactly.
                if (resource.fileName == "resources.json" || filePath.length() == resource.expectedSize) {
                    fileCount++
                    copiedCount++
                } else {
                    logError(
                        "拷贝后文件大小不一致: ${resource.fileName}, expected=${resource.expectedSize}, actual=${filePath.length()}"
                    )
                    // Deleting the file stops the exists check on the next run from counting it as
                    // done.
                    filePath.delete()
                }
            } catch (e: Exception) {
                logError("拷贝模型文件异常: ${resource.fileName}, error: ${e.message}")
                // A partly written file is removed. The loop goes on with the next entry.
                filePath.delete()
            }
        }

        logDebug(
            "模型拷贝统计: 总数=$fileCount, 新增=$copiedCount, 跳过=$skippedCount"
        )
        return fileCount
    }

    /**
     * Copies assets recursively and returns the number of leaf files present at the target. A null
     * listing gives 0. An empty listing is treated as a single file.
     */
    fun copyAssetTree(
        context: android.content.Context,
        assetPath: String,
        targetPath: String,
    ): Int {
        val children = context.assets.list(assetPath) ?: return 0

        if (children.isEmpty()) {
            val targetFile = File(targetPath)
            // An existing target counts as 1 and is not overwritten.
            if (targetFile.exists()) {
                return 1
            }

            targetFile.parentFile?.mkdirs()

            return try {
                // If assetPath is really an empty folder, open fails. That path is logged and
                // counts 0.
                context.assets.open(assetPath).use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(
                            output,
                            BUFFER_SIZE,
                        )
                    }
                }
                1
            } catch (e: Exception) {
                logError("拷贝配置文件失败: $assetPath, error: ${e.message}")
                // Deleting here stops a partial file from counting as present on the next run.
                targetFile.delete()
                0
            }
        }

        logDebug("拷贝目录: $assetPath -> $targetPath (${children.size} 个条目)")
        File(targetPath).mkdirs()

        var fileCount = 0
        // Child paths are joined with "/" for both the asset name and the target path. The counts
        // from each subtree are added together.
        for (child in children) {
            fileCount += copyAssetTree(
                context,
                "$assetPath/$child",
                "$targetPath/$child",
            )
        }
        return fileCount
    }
}
