package qiyu.im.bridge

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import consult.session.ConsultSession
import consult.session.ServiceConfig
import callback.NotifyCallback
import callback.UnreadCountCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import listener.UrlClickCallback

class FlutterImPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, UnreadCountCallback,
  UrlClickCallback, NotifyCallback {

  private lateinit var application: Application
  private lateinit var channel: MethodChannel

  override fun onUnreadCountChanged(count: Int) {
    channel.invokeMethod("onUnreadCountChange", count)
  }

  override fun onUrlClick(url: String, title: String) {
    channel.invokeMethod(
      "onUrlClick",
      mapOf(
        Pair("url", url),
        Pair("title", title),
      )
    )
  }

  override fun onNotifyClick(data: Any) {
    sendMessageNotifyClick(data)
  }

  private fun buildMemoryInfo(): Map<String, Any> {
    val mgr = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
    val memo = ActivityManager.MemoryInfo()
    mgr?.getMemoryInfo(memo)
    val map: MutableMap<String, Any> = HashMap()
    map["totalRam"] = memo.totalMem
    map["availRam"] = memo.availMem
    return map
  }

  fun sendMessageNotifyClick(data: Any) {
    channel.invokeMethod("onMessageNotifyClick", "")
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    application = flutterPluginBinding.applicationContext as Application
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "qiyu_im_service")
    channel.setMethodCallHandler(this)
    QiyuSdk.registerUnreadCountCallback(this)
    QiyuSdk.registerUrlClickCallback(this)
    QiyuSdk.registerNotifyCallback(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when {
      call.method == "registerApp" -> {
        val configBean = ServiceConfig.factory.fromMap(call.arguments)
        QiyuSdk.initUnicorn(application, configBean)
        result.success("")
      }
      call.method == "updateUserInfo" -> {
        val arguments = call.arguments
        if (arguments == null) {
          QiyuSdk.updateUserInfo("", null)
          result.success("")
          return@onMethodCall
        }
        if (arguments is Map<*, *>) {
          val map = arguments as Map<String, Any>
          val userId = if (map.containsKey("user_id")) {
            map["user_id"]?.toString() ?: ""
          } else if (map.containsKey("userId")) {
            map["userId"]?.toString() ?: ""
          } else {
            ""
          }
          var userData = ""
          if (map.containsKey("data")) {
            userData = map["data"]?.toString() ?: ""
          }
          QiyuSdk.updateUserInfo(userId, userData)
        }
        result.success("")
      }
      call.method == "openServiceWindow" -> {
        QiyuSdk.openServiceWindow(ConsultSession.factory.fromMap(call.arguments))
        result.success("")
      }
      call.method == "getUnreadCount" -> {
        result.success(QiyuSdk.getUnreadCount())
      }
      call.method == "closeChatActivity" -> {
        QiyuSdk.clearLocalData()
        result.success("")
      }
      call.method == "getMemoryInfo" -> {
        result.success(buildMemoryInfo())
      }
      call.method == "cleanCache" -> {
        QiyuSdk.clearCache()
        result.success("")
      }
      else -> {
        result.notImplemented()
      }
    }
  }
}
