/*
 * Passes image resize requests from a Flutter method channel to ImageCodec.readImageWithFormat and
 * sends each result back on the same channel as "RESPONSE_IMAGE_RESIZE". onMethodCall dispatches
 * each request. A request starts a coroutine that does the work on Dispatchers.IO and replies on
 * the main thread. Every started job is recorded in the shared tasks list under its lock and
 * removed again by its completion handler. cancelAllTasks and the low-memory path cancel every job
 * and empty that list. The channel must be created by onAttachedToEngine or attachToMessenger
 * before any request arrives, and only attachToMessenger registers for memory warnings.
 */
package app.imageconvert

import android.util.Log
import com.cyvaza.pixcheese.ndk.ImageCodec
import common.MainThreadExecutor
import common.MemoryWarningCallback
import common.MemoryWarningManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the method-call handler, the Flutter plugin and the low-memory listener at once, so
 * one instance owns the channel, the running jobs and the memory callback.
 */
class ImageCovertPlugin :MethodChannel.MethodCallHandler,FlutterPlugin,MemoryWarningCallback{

    /**
     * Stays null until one of the attach methods runs; every reply uses channel?., so replies sent
     * before attaching are dropped silently.
     */
    private var channel: MethodChannel? = null

    // 任务管理（通过 synchronized 保证线程安全）
    private val tasks = mutableListOf<ImageConvertTask>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unlike attachToMessenger, this path does not register with MemoryWarningManager.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME);
        channel?.setMethodCallHandler(this)
    }

    /**
     * Unregisters from MemoryWarningManager even when the instance was attached through
     * onAttachedToEngine and never registered.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        // 注销内存回调
        MemoryWarningManager.unregister(this)
    }


    /**
     * Returns this so creation, attaching and registration can be chained in one expression.
     */
    fun attachToMessenger(messenger: BinaryMessenger):ImageCovertPlugin{
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
        MemoryWarningManager.register(this)
        return this
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "connect image convert service .... ${call.method}")
        when (call.method) {

            "REQUEST_IMAGE_RESIZE" -> {
                // The caller gets true as soon as the job is started, before any decoding; the
                // image data arrives later as a separate RESPONSE_IMAGE_RESIZE call.
                handleRequestImageResize(call,result) // 处理函数内部对 call.arguments 做类型检查/转换
                result.success(true)
            }

            "REQUEST_IMAGE_RESIZE_LIST" -> {
                handleRequestImageResizeList(call,result)
                result.success(true)
            }

            "CANCEL_ALL_TASKS" -> {
                cancelAllTasks()
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }

    }


    private fun handleRequestImageResize(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as Map<String, Any>

        // 以下解析已加入安全兜底：缺失或类型不符时赋默认值，避免崩溃
        val imagePath = (args["imagePath"] as? String).orEmpty()
        // These safe casts only fill the task record. handleImageResizeInternal reads args again
        // with hard casts, so a maxLen sent as "800" becomes 0 here but throws there, and that
        // request gets a null reply.
        val maxLen = args["maxLen"] as? Int ?: 0
        val format = args["format"] as? Int ?: 0
        val checkJpegWarnEOF = args["checkJpegWarnEOF"] as? Int ?: 0
        val minSupportSize = args["minSupportSize"] as? Int ?: 128

        // Each call makes its own scope, so the job is bound to no lifecycle; only the job kept in
        // the task can stop it.
        val job = CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                // Skips the decode if the job was cancelled before it reached the IO dispatcher.
                if (!isActive) return@withContext
                handleImageResizeInternal(args)
            }
        }

        // Keeps imagePath with the job so a memory warning can tell Flutter which requests it
        // dropped.
        val task = ImageConvertTask(
            job = job,
            imagePath = imagePath,
            maxLen = maxLen,
            format = format,
            checkJpegWarnEOF = checkJpegWarnEOF,
            minSupportSize = minSupportSize
        )

        // Completion handlers and the memory callback can run on other threads, so every change to
        // tasks takes this same lock.
        synchronized(tasks) {
            tasks.add(task)
        }

        // 完成时移除任务
        job.invokeOnCompletion { cause ->
            onResizeError(job, cause)
        }
    }

    // 使用runCatching简化异常处理
    private fun handleRequestImageResizeList(call: MethodCall, result: MethodChannel.Result) {
        // 先取消所有已有任务
        cancelAllTasks();
        // Earlier tasks are cancelled first. Missing or non-Int fields get the same defaults as
        // the single request; any other exception is discarded, and the caller still gets true.
        runCatching {
            // If imageList is missing, nothing is started, but the caller still receives true.
            call.argument<List<Map<String, Any>>>("imageList")?.forEach{
                val job = CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        handleImageResizeInternal(it)
                    }
                }

                val imagePath = (it.get("imagePath") as? String).orEmpty()

                val maxLen = it.get("maxLen") as? Int ?: 0

                val format = it.get("format") as? Int ?: 0

                val checkJpegWarnEOF = it.get("checkJpegWarnEOF") as? Int ?: 0

                val minSupportSize = it.get("minSupportSize") as? Int ?: 128

                val task = ImageConvertTask(
                    job = job,
                    imagePath = imagePath,
                    maxLen = maxLen,
                    format = format,
                    checkJpegWarnEOF = checkJpegWarnEOF,
                    minSupportSize = minSupportSize
                )

                synchronized(tasks) {
                    tasks.add(task)
                }

                // 完成时移除任务
                job.invokeOnCompletion { cause ->
                    onResizeListError(job, cause)
                }
            }
        }

    }

    /**
     * Holds the lock while cancelling and clearing; completion handlers that run later find
     * nothing left to remove.
     */
    private fun cancelAllTasks() {
        synchronized(tasks) {
            tasks.forEach { task ->
                task.job.cancel()
            }
            tasks.clear()
        }
    }

    /**
     * 内部处理方法：实际调用 JNI 进行图片处理
     */
    private suspend fun handleImageResizeInternal(
        args: Map<String, Any?>
    ) {
        // This catches Throwable, which includes the CancellationException thrown when the job is
        // cancelled; the isActive check in the catch block stops a reply in that case.
        try {
            val imagePath = args["imagePath"] as String? ?: ""         // 字符串，缺失给默认空串
            val maxLen = args["maxLen"] as Int? ?: 0                    // 整数，缺失给 0
            val format = args["format"] as Int? ?: 0                    // 整数，缺失给 0
            val checkEOF = args["checkJpegWarnEOF"] as Int? ?: 0        // 整数，缺失给 0
            val minSupportSize = args["minSupportSize"] as Int? ?: 128 // 整数，缺失给 128

            // 使用 ImageCodec.readImageWithFormat 读取图片并缩放
            val imageInfo = ImageCodec.readImageWithFormat(
                imagePath,
                maxLen,
                format,
                checkEOF,
                minSupportSize,
            )

            // If the job was cancelled while the decode ran, the result is thrown away and no
            // reply is sent.
            if (!coroutineContext.isActive) return

            // A null result and a nonzero errorCode both give a bare null reply, which does not
            // include imagePath.
            if (imageInfo == null || imageInfo.errorCode != 0) {
                // 失败时回传 null
                withContext(Dispatchers.Main) {
                    channel?.invokeMethod("RESPONSE_IMAGE_RESIZE", null)
                }
                return
            }

            // 转换为 Map 并回调
            val imageInfoMap = mapOf(
                "errorCode" to imageInfo.errorCode,
                "oriWidth" to imageInfo.oriWidth,
                "oriHeight" to imageInfo.oriHeight,
                "size" to imageInfo.size,
                "height" to imageInfo.height,
                "width" to imageInfo.width,
                "channel" to imageInfo.channel,
                "orientation" to imageInfo.orientation,
                "imageRating" to imageInfo.imageRating,
                "imageFlag" to imageInfo.imageFlag,
                "imageColorSign" to (imageInfo.imageColorSign ?: ""),
                "captureTime" to imageInfo.captureTime,
                "stride" to imageInfo.stride,
                "data" to imageInfo.data,
            )

            // Requests run side by side, so imagePath goes with each result to let Flutter match
            // the reply to its request.
            val result = mapOf(
                "imageInfo" to imageInfoMap,
                "imagePath" to imagePath,
            )

            // Flutter requires platform channel calls on the main thread, hence the switch back
            // from IO.
            withContext(Dispatchers.Main) {
                channel?.invokeMethod("RESPONSE_IMAGE_RESIZE", result)
            }
        } catch (e: Throwable) {
            // Only a job that is still active reports the failure; a cancelled job stays silent.
            if (coroutineContext.isActive) {
                withContext(Dispatchers.Main) {
                    channel?.invokeMethod("RESPONSE_IMAGE_RESIZE", null)
                }
            }
        }
    }

    /**
     * Jobs are matched by identity, so each completion removes only its own task.
     */
    private fun isTaskFor(job: Job, it: ImageConvertTask) = it.job == job

    /**
     * Runs when the job completes for any reason, whether it succeeded, failed or was cancelled,
     * and keeps tasks limited to running work.
     */
    private fun onResizeError(job: Job, cause: Throwable?) {
        // 从列表中移除对应任务
        synchronized(tasks) {
            tasks.removeAll { isTaskFor(job, it) }
        }
    }

    private fun isTaskForList(job: Job, it: ImageConvertTask) = it.job == job

    /**
     * Does the same work as onResizeError, for jobs started from a list request.
     */
    private fun onResizeListError(job: Job, cause: Throwable?) {
        // 从列表中移除对应任务
        synchronized(tasks) {
            tasks.removeAll { isTaskForList(job, it) }
        }
    }

    /**
     * 由 MemoryWarningCallback 统一触发的原生层内存告警
     */
    override fun onLowMemory() {
        Log.w(TAG, "call handleMemoryWarning")
        // Flutter receives one cancel notice for each pending request, then all jobs stop.
        handleMemoryWarning()
    }

    /**
     * handleMemoryWarning：逐个回调取消信息，并取消所有任务
     */
    private fun handleMemoryWarning() {
        synchronized(tasks) {
            // With no tasks, nothing is posted and nothing is cancelled.
            if (tasks.isEmpty()) return
            tasks.forEach { task ->
                // 逐个回调取消信息
                val cancelInfo = mapOf(
                    "imageInfo" to null,
                    "imagePath" to task.imagePath,
                    "cancelled" to true,
                    "reason" to "memory_warning"
                )
                // Posted rather than sent directly so the channel call runs on the main thread;
                // each posted closure keeps its own cancelInfo map.
                MainThreadExecutor.instance.post { notifyResizeResult(cancelInfo) }
            }
            // 统一取消全部任务
            tasks.forEach { task ->
                task.job.cancel()
            }
            // 清空任务列表
            tasks.clear()
        }
    }

    /**
     * 投递结果到 Flutter 端
     */
    private fun notifyResizeResult(cancelInfo: Map<String, Any?>) {
        // Uses the same method name as normal results; the "cancelled" key and the "reason" value
        // are what mark a reply as a memory-warning cancel.
        channel?.invokeMethod("RESPONSE_IMAGE_RESIZE", cancelInfo)
    }

    companion object {
        const val TAG = "ImageCovertPlugin"
        /**
         * The Dart side must open a channel with exactly this name, or no calls will reach this
         * handler.
         */
        const val CHANNEL_NAME = "com.cyvaza.pixcheese.image_convert_service"
    }
}
