/*
 * Bridges a Flutter method channel to the native ImageCodec so images can be resized and converted
 * off the main thread. onMethodCall sends each call to a handler by its method name. A batch
 * request is stored in rawOriginList and handled by one coroutine that runs each item's codec call
 * on the IO dispatcher and sends each outcome back to Flutter as a separate
 * RECEIVE_ASSETS_ORIGIN_CONVERT call. A single save answers through the call's own result instead.
 * setup or onAttachedToEngine must create the channel before any traffic, and batch jobs are kept
 * in convertJobs so a cancel request can stop them.
 */
package app.imageconvert

import android.util.Log
import com.cyvaza.pixcheese.MainActivity
import com.cyvaza.pixcheese.ndk.ImageCodec
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 资源类型转换插件
 */
class OriginEntityConvertPlugin : MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * Both setup and onAttachedToEngine assign this, and the later one replaces the earlier. Using
     * it before either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private var mainActivity: MainActivity? = null
    // 记录待处理的图片信息
    var rawOriginList: List<Map<String, Any>>? = null
    // 进行中的转换任务
    private val convertJobs = mutableListOf<Job>()

    companion object {
        const val TAG = "OriginEntityConvertPlugin"
        const val CHANNEL_NAME = "com.cyvaza.pixcheese.origin_entity_convert_service"
    }

    /**
     * 初始化插件
     */
    fun setup(mainActivity: MainActivity, messenger: BinaryMessenger): OriginEntityConvertPlugin {
        // Returns this so the caller can register and keep the plugin in one expression.
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        this.mainActivity = mainActivity
        return this
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // On this path mainActivity stays null, since only setup assigns it.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unregisters the handler. Jobs already in convertJobs keep running and still call
        // invokeMethod on this channel.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method name not listed here gets notImplemented.
        when (call.method) {
            "ASSET_ORIGIN_CONVERT_INIT" -> handleInit(call, result)
            "CANCEL_ASSETS_ORIGIN_CONVERT" -> cancelConvert(call, result)
            "SENDER_ASSETS_ORIGIN_CONVERT" -> handleSenderConvert(call, result)
            "SENDER_SAVE_IMAGE_WITH_PATH_MAXLEN" -> handleSaveImage(call, result)
            else -> result.notImplemented()
        }
    }


    /**
     * 1、初始化
     */
    private fun handleInit(call: MethodCall, result: MethodChannel.Result) {
        // Ignores the arguments and prepares no state; it only confirms that the channel is
        // reachable.
        result.success(true)
    }

    /**
     * 2、关闭
     */
    fun cancelConvert(call: MethodCall, result: MethodChannel.Result){
        // 取消所有进行中的任务
        convertJobs.forEach { it.cancel() }
        // Clearing after cancelling keeps the list from growing. Cancellation is cooperative, so a
        // native codec call that is already running finishes first.
        convertJobs.clear()
        // 告诉 flutter 层成功取消完成
        result.success(true)
    }

    /**
     * 3、接收原图转换请求
     * @param call rawOriginList[]
     * @param result
     */
    fun handleSenderConvert(call: MethodCall, result: MethodChannel.Result){
        // The safe cast turns non-map arguments into null. Nothing is launched then, but the call
        // still replies true.
        val arguments = call.arguments as? MutableMap<String, Any>
        Log.d(TAG, "onAssetEntityOriginConvert - $arguments")
        // 接受住所有传递过来的图片列表参数
        if (!arguments.isNullOrEmpty()) {
            // This is a hard cast, so a missing or non-list rawOriginList throws here before any
            // reply is sent.
            val rawOriginList = arguments["rawOriginList"] as List<MutableMap<String, Any>>
            this.rawOriginList = rawOriginList

            // Returns at once. Per-item results reach Flutter later through invokeMethod.
            launchConvertJob(rawOriginList)
        }
        // The reply means the batch was accepted, not that the conversion finished.
        result.success(true)
    }

    /**
     * 启动图片转换任务
     */
    fun launchConvertJob(rawImageList: List<Map<String, Any>>?) {
        // A null or empty list launches nothing and adds no job.
        if (!rawImageList.isNullOrEmpty()) {
            // 在主线程启动协程
            val job = CoroutineScope(Dispatchers.Main).launch {
                // Each withContext suspends until its item is done, so items run one after another
                // in list order. For example, item 2 starts only after item 1's result has been
                // sent. The list that map builds is discarded.
                rawImageList.map { item ->
                    // 切换到 IO 线程执行耗时任务
                    withContext(Dispatchers.IO) {
                        // 图片压缩和格式转换
                        try {
                            val rawPath = item["rawPath"] as String
                            val rawOriginPath = item["rawOriginPath"] as String
                            // Under Flutter's standard codec, an integer outside the 32-bit range
                            // arrives as a Long and fails this cast. The cast error is caught
                            // below and reported with errorCode -1.
                            val maxLen = item["maxLen"] as Int
                            val needCrop = item["needCrop"] as Boolean
                            val result =
                                ImageCodec.SaveImageWithPathAndMaxLen(
                                    rawPath, rawOriginPath, maxLen, needCrop
                                )

                            // 构建返回的 map
                            val resultMap = item.toMutableMap()
                            // The result starts as a copy of the request item, so Flutter gets
                            // rawPath and its other request keys back and can match the result to
                            // its request.
                            resultMap["errorCode"] = result.errorCode
                            resultMap["oriWidth"] = result.oriWidth
                            resultMap["oriHeight"] = result.oriHeight
                            resultMap["size"] = result.size
                            resultMap["rawOriginPath"] = rawOriginPath

                            // 只有在 cropRoi 不为空时才添加
                            if (!result.cropRoi.isEmpty()) {
                                // The cropRoi key is only present when the codec reports a
                                // non-empty region, so Flutter must treat a missing key as no
                                // crop.
                                val cropRoiMap = mapOf(
                                    "x" to result.cropRoi.x,
                                    "y" to result.cropRoi.y,
                                    "width" to result.cropRoi.width,
                                    "height" to result.cropRoi.height
                                )
                                resultMap["cropRoi"] = cropRoiMap
                            }

                            // 回到主线程，把转换结果发送到 flutter 端
                            withContext(Dispatchers.Main) {
                                // Flutter requires platform-channel calls on the main thread,
                                // which is why this switches back from IO. No final message marks
                                // the end of the batch.
                                channel.invokeMethod(
                                    "RECEIVE_ASSETS_ORIGIN_CONVERT",
                                    LinkedHashMap<String, Any>().apply { put("result", resultMap) }
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // The error also copies the item, so a failure still identifies its
                            // request. errorCode is set to -1 and errorMsg holds the exception
                            // message.
                            val errorMap = item.toMutableMap()
                            errorMap["errorCode"] = -1
                            errorMap["errorMsg"] = e.message ?: "Unknown error"
                            // 错误处理也要在主线程
                            withContext(Dispatchers.Main) {
                                channel.invokeMethod(
                                    "RECEIVE_ASSETS_ORIGIN_CONVERT",
                                    LinkedHashMap<String, Any>().apply { put("result", errorMap) }
                                )
                            }
                        }
                    }
                }
            }
            // The job is added right after launch, before its body runs on Main. Finished jobs
            // stay in the list until cancelConvert clears it.
            convertJobs.add(job)
        }
    }

    /**
     * 4、图片保存
     */
    fun handleSaveImage(call: MethodCall, result: MethodChannel.Result){
        // Unlike the batch path, this replies once through result, with the codec outcome itself.
        val arguments = call.arguments as? MutableMap<String, Any>
        Log.d(TAG, "onImageSavePath - $arguments")
        // This coroutine is not added to convertJobs, so cancelConvert does not affect it. When
        // arguments are null or empty, no reply is sent.
        CoroutineScope(Dispatchers.Main).launch {
            arguments?.let {
                if (it.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        try {
                            val filePath = it["filePath"] as String
                            val targetFilePath = it["targetFilePath"] as String
                            val maxLen = it["maxLen"] as Int
                            val needCrop = it["needCrop"] as Boolean
                            // level is passed on to the five-argument codec overload, which the
                            // batch path does not use.
                            val level = it["level"] as Int
                            val resultData =
                                ImageCodec.SaveImageWithPathAndMaxLen(
                                    filePath, targetFilePath, maxLen, needCrop, level
                                )
                            // Besides the batch fields, this also returns width, height, channel,
                            // orientation, captureTime, stride and data from the codec result.
                            val resultMap = mutableMapOf(
                                "errorCode" to resultData.errorCode,
                                "oriWidth" to resultData.oriWidth,
                                "oriHeight" to resultData.oriHeight,
                                "size" to resultData.size,
                                "height" to resultData.height,
                                "width" to resultData.width,
                                "channel" to resultData.channel,
                                "orientation" to resultData.orientation,
                                "captureTime" to resultData.captureTime,
                                "stride" to resultData.stride,
                                "data" to resultData.data
                            )
                            withContext(Dispatchers.Main) {
                                result.success(mutableMapOf("result" to resultMap))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Holds only errorCode and errorMsg, because the caller already knows
                            // which request this reply belongs to.
                            val errorMap = mutableMapOf(
                                "errorCode" to -1,
                                "errorMsg" to (e.message ?: "Unknown error")
                            )
                            // 错误处理也要在主线程
                            withContext(Dispatchers.Main) {
                                result.success(mutableMapOf("result" to errorMap))
                            }
                        }
                    }
                }
            }
        }
    }



}
