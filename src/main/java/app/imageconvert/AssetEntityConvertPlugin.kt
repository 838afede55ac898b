/*
 * Bridges a Flutter method channel to a native thumbnail generator. Dart sends a list of maps
 * holding raw and thumbnail paths. startConvertJob converts them one by one on the IO dispatcher
 * and posts a result map for each item back on the main thread. A new batch or a cancel call stops
 * the running batch. Attach and detach rebuild or tear down the scope and channel, and channel
 * must be set before any job posts results.
 */
package app.imageconvert

import android.util.Log
import com.cyvaza.pixcheese.MainActivity
import com.cyvaza.pixcheese.ndk.ImageCodec
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 将原始图片资源转换为缩略图，并将结果传递给Dart层
 */
class AssetEntityConvertPlugin : MethodChannel.MethodCallHandler, FlutterPlugin {

  private lateinit var channel: MethodChannel
  private var activity: MainActivity? = null

  // 原始图片资源
  private var rawImageList: List<Map<String, Any>>? = null

  /**
   * Holds only the batch currently running; it is cleared by cancel or when that same job
   * completes.
   */
  private var convertJob: Job? = null
  /**
   * SupervisorJob keeps one failed child from cancelling the scope; a scope that has been
   * cancelled cannot launch work, so resetScope builds a fresh one.
   */
  private var scope: CoroutineScope = createScope()

  private fun createScope(): CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Main)

  private fun cancelJob() {
    convertJob?.cancel()
    convertJob = null
  }

  private fun convertAssets(call: MethodCall, result: MethodChannel.Result) {
    // Arguments that are not a map, or an empty map, skip conversion but still reply true.
    val args = call.arguments as? MutableMap<String, Any>
    Log.d(TAG, "onAssetEntityConvert - $args")
    if (!args.isNullOrEmpty()) {
      rawImageList = args["rawImageList"] as List<MutableMap<String, Any>>
      startConvertJob(rawImageList)
    }
    // The true reply only acknowledges the request; per-item results arrive later through
    // RECEIVE_APP_ASSETS_CONVERT.
    result.success(true)
  }

  private fun startConvertJob(rawImageList: List<Map<String, Any>>?) {
    if (rawImageList.isNullOrEmpty()) {
      return
    }
    // Only one batch runs at a time, so a new request supersedes the previous one.
    cancelJob()
    val newJob = scope.launch {
      rawImageList.forEach {
        withContext(Dispatchers.IO) {
          // The native call cannot be interrupted, so cancellation is checked before each item and
          // again after the call.
          ensureActive()
          try {
            // 生成传递给Dart层图片的缩略图
            Thread.sleep(800)
            val path = it["rawPath"] as String
            val thumbPath = it["rawThumbPath"] as String
            // The returned errorCode, original size and file size are merged into a copy of the
            // incoming item map, so Dart gets back its own keys.
            val result = ImageCodec.SaveImageWithPathAndMaxLen(path, thumbPath, 300, false)
            ensureActive()
            // 发送完成状态给Flutter层
            val map = it.toMutableMap()
            map["errorCode"] = result.errorCode
            map["oriWidth"] = result.oriWidth
            map["oriHeight"] = result.oriHeight
            map["size"] = result.size
            withContext(Dispatchers.Main) {
              ensureActive()
              channel.invokeMethod("RECEIVE_APP_ASSETS_CONVERT", mutableMapOf<String, Any>().apply { put("result", map) })
            }
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            e.printStackTrace()
            // 发送失败状态给Flutter层
            val map = it.toMutableMap()
            map["errorCode"] = -1
            map["errorMsg"] = e.message ?: "Unknown error"
            withContext(Dispatchers.Main) {
              ensureActive()
              channel.invokeMethod("RECEIVE_APP_ASSETS_CONVERT", mutableMapOf<String, Any>().apply { put("result", map) })
            }
          }
        }
      }
    }
    convertJob = newJob
    // Cleared only if no newer job has replaced this one, so a finishing old batch cannot wipe the
    // reference to a newer batch.
    newJob.invokeOnCompletion {
      if (convertJob === newJob) {
        convertJob = null
      }
    }
  }

  private fun initConvert(call: MethodCall, result: MethodChannel.Result) {
    result.success(true)
  }

  /**
   * 初始化MethodChannel
   */
  fun attach(mainActivity: MainActivity, messenger: BinaryMessenger): AssetEntityConvertPlugin {
    resetScope()
    channel = MethodChannel(messenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
    activity = mainActivity
    return this
  }

  private fun resetScope() {
    cancelJob()
    scope.cancel()
    scope = createScope()
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    resetScope()
    channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
  }

  /**
   * The scope stays cancelled until a later attach or onAttachedToEngine recreates it.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    cancelJob()
    scope.cancel()
    channel.setMethodCallHandler(null)
    activity = null;
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val method = call.method
    when (method) {
      "ASSET_ENTITY_CONVERT_INIT" -> {
        initConvert(call, result)
      }

      "SENDER_APP_ASSETS_CONVERT" -> {
        convertAssets(call, result)
      }

      "CANCEL_APP_CONVERT" -> {
        cancelConvert(call, result)
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  private fun cancelConvert(call: MethodCall, result: MethodChannel.Result) {
    // Replies true even when no batch is running.
    cancelJob()
    result.success(true)
  }

  companion object {
    // 通道名称
    const val CHANNEL_NAME = "com.cyvaza.pixcheese.asset_entity_convert_service"

    const val TAG = "AssetEntityConvertPlugin"
  }

}
