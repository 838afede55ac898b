/*
 * Wraps the Qiyu Unicorn customer-service SDK in static functions on a companion object.
 * initUnicorn builds SDK options from a ServiceConfig, configures Unicorn, sets up an image cache
 * in the main process, then starts the SDK and listens for unread-count changes. Host callbacks
 * for unread counts, URL clicks and notification clicks are stored by the register functions and
 * read only when an event arrives. Functions that open the service window or read the unread count
 * check Unicorn.isInit first and fall back to logging or returning 0.
 */
package qiyu.im.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import app.chat.GlideImageLoader
import app.chat.Logger2
import app.chat.Utils
import app.chat.support.ActivityHolder
import app.chat.support.UnicornUserManager
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.nimlib.sdk.msg.constant.NotificationExtraTypeEnum
import com.qiyukf.unicorn.api.OnMessageItemClickListener
import com.qiyukf.unicorn.api.UICustomization
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFOptions
import consult.session.ConsultSession
import consult.session.ServiceConfig
import callback.NotifyCallback
import callback.UnreadCountCallback
import listener.UrlClickCallback
import image.ImageConfig
import image.ImageManager

class QiyuSdk {

  companion object {

    private const val NOTIFY_CONTENT_EXTRA = "com.qiyukf.nim.EXTRA.NOTIFY_CONTENT"

    /**
     * These stay null until the matching register function runs, and each register call replaces
     * the previous callback; events arriving while a field is null are dropped by the safe calls.
     */
    private var unreadCountCallback: UnreadCountCallback? = null
    private var urlClickCallback: UrlClickCallback? = null
    private var notifyCallback: NotifyCallback? = null

    /**
     * @param application Application 对象
     */
    fun initSupport(application: Application) {
      ActivityHolder.Companion().registerCallbacks(application)
    }

    /**
     * 初始化七鱼 SDK，appKey 为空时不做任何事
     */
    fun initUnicorn(application: Application, configBean: ServiceConfig) {
      // Returning here skips Unicorn.config and initSdk, so later isInit checks fail and the
      // guarded functions log an error or return 0.
      if (configBean.appKey.isEmpty()) {
        return
      }
      Unicorn.config(application, configBean.appKey, buildYsfOptions(configBean), GlideImageLoader(application))
      if (Utils.Companion().isMainProcess(application)) {
        // 主进程中配置图片缓存
        val maxMemory = (Runtime.getRuntime().maxMemory() / 8).toInt()
        val cfg = ImageConfig.Builder(application).memoryCacheSize(maxMemory)
            .diskCacheSize(50 * 1024 * 1024).build()
        ImageManager.instance().setConfig(cfg)
      }
      ensureInit()
      // initSdk runs only after Unicorn.config has been given the options and image loader.
      Unicorn.initSdk()
      // The callback field is read at event time, so a callback registered after initialization
      // still receives later counts.
      Unicorn.addUnreadCountChangeListener({
        unreadCountCallback?.onUnreadCountChanged(it)
      }, true)
    }

    private fun ensureInit() {
    }

    private fun buildYsfOptions(configBean: ServiceConfig): YSFOptions {
      val templateId = configBean.ruleId
      val ysfOptions = YSFOptions()
      ysfOptions.templateId = templateId
      ysfOptions.onMessageItemClickListener = object : OnMessageItemClickListener {
        override fun onURLClicked(context: Context?, url: String?) {
          // 转发 url 点击事件
          urlClickCallback?.onUrlClick(url ?: "", getUrlTitle(url))
        }
      }
      ysfOptions.isPullMessageFromServer = true
      ysfOptions.pullMessageCount = 100
      //处理通知栏消息配置
      ysfOptions.statusBarNotificationConfig = StatusBarNotificationConfig()
      // A blank or unresolvable class name leaves the notification entrance unset.
      val clazz: Class<out Activity>? = resolveActivityClass(configBean.entranceActivity)
      if (null != clazz) {
        ysfOptions.statusBarNotificationConfig.notificationEntrance = clazz
      }
      ysfOptions.statusBarNotificationConfig.notificationExtraType =
        NotificationExtraTypeEnum.MESSAGE

      ysfOptions.uiCustomization = UICustomization().apply {
        screenOrientation = 0
        hideAudio = true
        hideEmoji = true
        hideKeyboardOnEnterConsult = true
        editTextHint = "请输入您想咨询的问题"
        titleBackgroundColor = 0xf5f5f5
        statusBarColor = 0xf5f5f5

        titleBarStyle = 0

        titleCenter = true //使标题栏居中

        hideLeftAvatar = true
        hideRightAvatar = true
        tipsTextSize = 12f

        //设置系统消息颜色
        tipsTextColor = 0x4c000000

        //设置消息的字体大小和颜色
        textMsgColorLeft = 0x000000
        textMsgColorRight = 0x000000
        textMsgSize = 14f
      }
      return ysfOptions
    }

    fun registerUnreadCountCallback(callback: UnreadCountCallback) {
      unreadCountCallback = callback
    }

    fun registerUrlClickCallback(callback: UrlClickCallback) {
      urlClickCallback = callback
    }

    fun registerNotifyCallback(callback: NotifyCallback) {
      notifyCallback = callback
    }

    private fun resolveActivityClass(name: String): Class<out Activity>? {
      return if (name.isBlank()) null else try {
        Class.forName(name) as Class<out Activity>
      } catch (e: ClassNotFoundException) {
        null
      }
    }

    /**
     * Returns true only when a notify callback is registered and has been given the title, with
     * null sent as an empty string.
     */
    fun dispatchNotifyClick(context: Context, title: String?, extras: String?): Boolean {
      val callback = notifyCallback
      if (callback != null) {
        callback.onNotifyClick(title ?: "")
        return true
      }
      return false
    }

    fun openServiceWindow(sourceInfo: ConsultSession) {
      if (!Unicorn.isInit()) {
        Logger2.Companion().logError("未初始化")
        return
      }
      // With no current activity the window is not opened and nothing is logged.
      ActivityHolder.Companion().currentActivity?.let {
        Unicorn.openServiceActivity(
          it,
          sourceInfo.sessionTitle,
          sourceInfo.toConsultSource()
        )
      }
    }

    fun updateUserInfo(userId: String, s: String?) {
      val userManager = UnicornUserManager()
      // A null s logs the user out instead of updating their information.
      if (s == null) {
        userManager.logout()
      } else {
        userManager.updateUserInfo(userId, s)
      }
    }

    fun clearLocalData() {
      ActivityHolder.Companion().finishServiceMessageActivity()
    }

    fun getUrlTitle(url: String?): String = when {
      url?.startsWith("cheese://open/feedback_center") == true -> "问题反馈"
      url?.startsWith("cheese://open/tutorial_center") == true -> "教程中心"
      else -> ""
    }

    fun getUnreadCount(): Int {
      // Before initialization this reports 0 rather than asking the SDK.
      return if (!Unicorn.isInit()) {
        0
      } else {
        Unicorn.getUnreadCount()
      }
    }

    fun clearCache() {
      Unicorn.clearCache()
    }
  }

}
