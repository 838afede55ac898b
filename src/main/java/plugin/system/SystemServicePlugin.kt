/*
 * Serves a Flutter method channel through which the Dart side asks for device and system services:
 * fixed resource paths, memory, storage and network details, permission requests, screen-on and
 * keep-alive switches, HEIC-to-JPEG conversion and WebView teardown. The channel is built either
 * by attachFlutterEngine, which also stores the activity and engine, or by onAttachedToEngine,
 * which stores neither. onMethodCall routes each method name to a private handler that answers
 * through the given Result. Most handlers that need the activity reply with a not-found-activity
 * error when it is null, and the detach callbacks clear it. The newest channel is also kept in a
 * companion field, so dispatchLowMemoryWarning can push events to Dart without an instance.
 */
package plugin.system

import android.Manifest
import android.app.ActivityManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.RequiresApi
import androidx.lifecycle.Observer
import com.cyvaza.pixcheese.MainActivity
import app.config.AppCodes
import app.media.DeviceInfoHelper
import app.notify.NotificationHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import java.io.File
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import keepalive.KeepAliveHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import permission.PermissionHandler

class SystemServicePlugin : MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    companion object {
        /**
         * The Dart side must open its channel under this exact name. The name also serves as the
         * log tag in dispatchLowMemoryWarning.
         */
        const val CHANNEL_NAME = "com.cyvaza.cheese.system.service"
        /**
         * Shared by every instance and overwritten by whichever attach ran last. The static
         * dispatcher reaches Dart only through it.
         */
        private var sharedChannel: MethodChannel? = null
        private const val LOW_MEMORY_EVENT = "LOW_MEMORY_WARNING"

        @JvmStatic
        fun dispatchLowMemoryWarning(level: Int? = null) {
            val channel = sharedChannel ?: return
            Handler(Looper.getMainLooper()).post {
                try {
                    // A null level sends null arguments. Otherwise it sends a one-entry map, so
                    // level 15 arrives in Dart as {"level": 15}.
                    channel.invokeMethod(LOW_MEMORY_EVENT, level?.let { mapOf("level" to it) })
                } catch (error: Exception) {
                    Log.w(CHANNEL_NAME, "notifyLowMemoryWarning failed: ${error.message}")
                }
            }
        }
    }

    /**
     * Set only by attachFlutterEngine. The activity callbacks below only clear it, so after any
     * detach the activity-dependent handlers fail until attachFlutterEngine runs again.
     */
    private var activity: MainActivity? = null
    private lateinit var channel: MethodChannel
    /**
     * Assigned only in attachFlutterEngine. destroyWebView reads it, and if only
     * onAttachedToEngine ran, the resulting UninitializedPropertyAccessException is caught there.
     */
    private lateinit var flutterEngine: FlutterEngine

    /**
     * Reassigned on each notification request that has to ask the user, so it always holds the
     * newest observer.
     */
    private lateinit var notificationPermissionObserver: Observer<Boolean>



    /**
     * Returns this so the caller can chain. Registering here also replaces sharedChannel with the
     * channel on this engine's messenger.
     */
    fun attachFlutterEngine(
        mainActivity: MainActivity, flutterEngine: FlutterEngine
    ): SystemServicePlugin {
        this.flutterEngine = flutterEngine
        this.channel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        this.channel.setMethodCallHandler(this)
        this.activity = mainActivity
        sharedChannel = this.channel
        return this
    }

    /**
     * Builds a second, independent channel on the plugin binding's messenger. It sets neither
     * activity nor flutterEngine, so calls arriving only through this path see a null activity.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        //初始化
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        sharedChannel = channel
    }
    /**
     * The API 34 requirement is carried up from setAppKeepAlive so the dispatcher can call it. It
     * is a lint annotation and does not stop the method from running on older versions.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Method names are matched exactly as spelled here, so the Dart caller must send identical
        // strings. Any other name gets notImplemented.
        when (call.method) {
            "TS_RESOURCE_PATH" -> getTsResourcePath(call, result)
            "TS_EFFECT_RESOUCE_PATH" -> getTsEffectResourcePath(call, result)
            "TOOL_CONFIG_RESOUCE_PATH" -> getToolConfigResourcePath(call, result)
            "APP_UPDATE_DEVICE" -> requestNotificationPermission(call, result)
            "DEVICE_INFO" -> getDeviceInfo(call, result)
            "REQUEST_IMAGE_PERMISSION" -> requestImagePermission(call, result)
            "APP_KEEP_ALIVE" -> setAppKeepAlive(call, result)
            "CONVERT_HEIC_TO_JPG" -> convertHeicToJpeg(call, result)
            "DESTROY_WEBVIEW" -> destroyWebView(call, result)
            "SCENE_KEEP_ON" -> setSceneKeepOn(call, result)
            "GET_STORAGE_INFO" -> getStorageInfo(call, result)
            "ANDROID_ID" -> getAndroidId(call, result)
            "CURRENT_WIFI_IPV4" -> getCurrentWifiIpv4(result)
            "APP_CONFIG_INIT" -> initAppConfig(call, result)
            "GET_APP_STORAGE_INFO" -> getAppStorageInfo(call, result)
            "STOP_KEEP_ALIVE" -> stopKeepAlive(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Like the two handlers below, this ignores its arguments and always replies with a fixed
     * relative resource path.
     */
    private fun getToolConfigResourcePath(call: MethodCall, result: MethodChannel.Result) {
        result.success("effect/toolGroupConfig/")
    }

    private fun getTsEffectResourcePath(call: MethodCall, result: MethodChannel.Result) {
        result.success("effect/config/")
    }

    private fun getTsResourcePath(call: MethodCall, result: MethodChannel.Result) {
        result.success("ts_resources")
    }

    /**
     * If the permission is already held, the notification is built at once with its button shown.
     * Otherwise the permission is requested, and the notification is built later from the answer
     * observed on PermissionHandler's live data.
     */
    private fun requestNotificationPermission(call: MethodCall, result: MethodChannel.Result) {
        activity?.let {
            if (it.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                buildDownNotification(call, it, true)
            } else {
                it.setPermissionResult(result)
                val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                val kv = PermissionHandler
                it.requestPermissions(permissions, kv.requestCode())
                kv.attach(it)
                // Each observer unregisters itself after the first delivered
                // value. That way one permission answer builds one notification.
                notificationPermissionObserver = object : Observer<Boolean> {
                    override fun onChanged(isGranted: Boolean) {
                        if (isGranted) {
                            buildDownNotification(call, it, true)
                        } else {
                            buildDownNotification(call, it, false)
                        }
                        PermissionHandler.permissionLiveData().removeObserver(this)
                    }
                }
                val viewModel = kv.permissionLiveData()
                // The activity is the lifecycle owner, so delivery waits until the activity is at
                // least started, and the observer is dropped when the activity is destroyed. If
                // the live data already holds a value, LiveData delivers it right after observe.
                viewModel.observe(it, notificationPermissionObserver)
            }
        }

        // Sent in every case, including a null activity and a pending permission request, without
        // waiting for the user's answer.
        result.success("update/device/")
    }

    /**
     * Passes the raw channel arguments unchanged to the NotificationHelper builder. The showButton
     * flag is handed to setShowNotification.
     */
    private fun buildDownNotification(
        call: MethodCall,
        activity: MainActivity,
        showButton: Boolean
    ) {
        val installer = NotificationHelper.Builder(activity)
        installer.attach(activity)
        installer.setArguments(call.arguments)
        installer.setShowNotification(showButton)
        installer.build().show()
    }


    /**
     * The argument must be a bare Boolean. true keeps the screen on while this window is visible,
     * and false lets it time out again.
     */
    private fun setSceneKeepOn(call: MethodCall, result: MethodChannel.Result) {
        val activity = activity
        val window = activity?.window
        if (window == null) {
            result.error("not-found-activity", "Not found 'activity'.", null)
            return
        }
        try {
            val isKeepOn: Boolean = call.arguments as Boolean
            if (isKeepOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } catch (error: Exception) {
            // A non-Boolean argument makes the cast throw, which lands here and is only printed.
            println("The variable cannot be converted . ${call.arguments} ")
        }
    }

    /**
     * Delegates entirely to DeviceInfoHelper and returns whatever it gives for this activity.
     */
    private fun getAndroidId(call: MethodCall, result: MethodChannel.Result) {
        activity?.let {
            result.success(
                DeviceInfoHelper.getAndroidId(
                    it
                )
            )
        } ?: result.error("not-found-activity", "Not found 'activity'.", null)
    }

    /**
     * Needs an activity only as a presence check. StatFs reads the volume holding the external
     * storage root, and the values are raw byte counts.
     */
    private fun getStorageInfo(call: MethodCall, result: MethodChannel.Result) {
        val act = activity ?: return result.error("not-found-activity", "Not found 'activity'.", null)
        val externalPath = Environment.getExternalStorageDirectory().path
        val stat = StatFs(externalPath)
        val totalBytes = stat.totalBytes
        // availableBytes counts only the blocks usable by this app, so it can be smaller than the
        // volume's free space.
        val freeBytes = stat.availableBytes
        result.success(
            mapOf(
                "total" to totalBytes,
                "free" to freeBytes
            )
        )
    }

    /**
     * Queries usage for this package on the default storage volume and the current user.
     */
    private fun getAppStorageInfo(call: MethodCall, result: MethodChannel.Result) {
        val act = activity ?: return result.error("not-found-activity", "Not found 'activity'.", null)
        val stats = act.applicationContext.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
        val pkgName = act.applicationContext.packageName
        val externalStats = stats.queryStatsForPackage(
            StorageManager.UUID_DEFAULT,
            pkgName,  Process.myUserHandle())
        // Sums the three parts in bytes, so app 50 MB, cache 10 MB and data 40 MB reply as a
        // total_app_storage of 100 MB in bytes.
        val totalSize = externalStats.appBytes + externalStats.cacheBytes + externalStats.dataBytes
        println("--onGetAppStorageInfo-totalSize = $totalSize")
        result.success(
            mapOf(
                "total_app_storage" to totalSize
            )
        )
    }

    /**
     * Unlike the other activity handlers, a missing activity gives an empty string rather than an
     * error.
     */
    private fun getCurrentWifiIpv4(result: MethodChannel.Result) {
        activity?.let {
            val ipVal = getWifiIpv4Address(it)
            result.success(ipVal)
        } ?: result.success("")
    }

    /**
     * Returns "" at each early exit: no connectivity service, no active network, no capabilities,
     * or an active network without a Wi-Fi transport.
     */
    fun getWifiIpv4Address(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return ""
        val network = connectivityManager.activeNetwork ?: return ""
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return ""
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ""
        }
        try {
            // The Wi-Fi check above covers only the active network. Here, interfaces are chosen by
            // name alone: the first interface that is up, not loopback and whose lowercased name
            // contains "wlan".
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                val name = networkInterface.name.lowercase(Locale.getDefault())
                if (!name.contains("wlan")) continue
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        return address.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * The reply map carries total memory, IMEI, MAC and user agent. Each helper returns "" on
     * failure, so only a missing activity produces an error.
     */
    private fun getDeviceInfo(call: MethodCall, result: MethodChannel.Result) {
        activity?.let {
            val am = it.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memInfo)
            val memAvailable = memInfo.availMem / 1000000L
            val memLowThreshold = memInfo.threshold / 1000000L
            // Divides by 1,000,000, giving decimal megabytes, so a totalMem of 8,000,000,000 bytes
            // is reported as 8000.
            val totalMemMB = memInfo.totalMem / 1000000L
            result.success(
                mapOf(
                    "memoryMB" to totalMemMB,
                    "imei" to getImei(activity!!),
                    "mac" to getMacAddress(),
                    "ua" to getUserAgent(activity!!)
                )
            )
        } ?: result.error("not-found-activity", "Not found 'activity'.", null)
    }

    /**
     * Reading the IMEI needs API 26. When the app lacks the required phone permission, the
     * platform throws SecurityException, which becomes "".
     */
    fun getImei(context: Context): String {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.imei ?: ""
        } catch (e: SecurityException) {
            ""
        }
    }

    /**
     * Takes the first interface in enumeration order that has a non-null hardware address. A
     * non-null but empty array is returned as "" rather than skipped.
     */
    fun getMacAddress(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                val macBytes = nif.hardwareAddress ?: continue
                return macBytes.joinToString(":") {
                    // The formatter treats negative bytes as unsigned, so the bytes 0x3C, 0x5A,
                    // 0xB4, 0x01, 0x02, 0x0F become "3C:5A:B4:01:02:0F".
                    String.format("%02X", it)
                }
            }
        } catch (e: Exception) {
        }
        return ""
    }


    /**
     * Prefers the static default user agent. If that throws, it falls back to building a WebView,
     * which must happen on the UI thread; method-channel calls reach this plugin on the main
     * thread.
     */
    fun getUserAgent(context: Context): String {
        return try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            WebView(context).settings.userAgentString
        }
    }

    /**
     * The only view ids destroyWebView looks up. WebViews under any other id are left untouched.
     */
    private fun getWebViewIndices(): List<Int> = listOf(0, 1)

    /**
     * From API 33 on, both branches check READ_MEDIA_IMAGES alone. On API 34 this means access
     * limited to user-selected photos counts as not granted, and requestImagePermission asks
     * again.
     */
    fun hasMediaImagePermission(activity: MainActivity): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        return when {
            sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) ==
                    PackageManager.PERMISSION_GRANTED
            }

            sdkInt >= Build.VERSION_CODES.TIRAMISU -> {
                activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) ==
                    PackageManager.PERMISSION_GRANTED
            }

            else -> {
                activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
            }
        }
    }

    /**
     * Replies true at once when hasMediaImagePermission passes. Otherwise the Result is handed to
     * the activity and answered later, after the system permission dialog.
     */
    private fun requestImagePermission(call: MethodCall, result: MethodChannel.Result) {
        activity?.let { activity ->
            val permissions = when {
                // API 34 and above also request the selected-photos permission, so the user can
                // grant partial access. Older versions ask for one permission only.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                )
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                }
                else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (hasMediaImagePermission(activity)) {
                result.success(true)
            } else {
                activity.setPermissionResult(result)
                // The reply comes later from the activity, matched by
                // AppCodes.getBaseCode().
                activity.requestPermissions(permissions, AppCodes.getBaseCode())
            }
        } ?: result.error("not-found-activity", "Not found 'activity'.", null)
    }

    /**
     * Expects a map with a String under "environment". It prints the value only when an activity
     * exists and the value is neither "prod" nor "Prod".
     */
    private fun initAppConfig(call: MethodCall, result: MethodChannel.Result) {
        try {
            val arguments: Map<String, Any> = call.arguments as Map<String, Any>
            val environment = arguments["environment"] as String
            val application = activity?.application
            if (application != null && !(environment == "prod" || environment == "Prod")) {
                println("environment ===  $environment ")
            }
        } catch (error: Exception) {
            println("The variable cannot be converted . " + call.arguments + ' ')
        }
        // Replies true whether or not the arguments could be read, since cast failures are caught
        // above.
        result.success(true)
    }

    private fun convertHeicToJpeg(call: MethodCall, result: MethodChannel.Result) {
        // Both paths are cast before the coroutine starts and outside its try block. A missing or
        // non-String path therefore throws on the calling thread instead of producing a false
        // reply.
        val arguments = call.arguments as Map<String, Any>
        val inputFilePath = arguments["inputFilePath"] as String
        val outputFilePath = arguments["outputFilePath"] as String
        // 创建 CoroutineScope 并启动协程
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // ImageDecoder needs API 28 and decodes whatever formats the device supports, HEIC
                // included where available.
                val source = ImageDecoder.createSource(File(inputFilePath))
                val bitmap = ImageDecoder.decodeBitmap(source)

                FileOutputStream(outputFilePath).use { outputStream ->
                    val isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    if (isSuccess) {
                        // Bitmap.compress writes no EXIF, so the listed tags are read from the
                        // source file and written into the new JPEG. Tags missing from the source
                        // are skipped rather than cleared.
                        val sourceExif = ExifInterface(inputFilePath)
                        val targetExif = ExifInterface(outputFilePath)
                        val attributes = listOf(
                            ExifInterface.TAG_DATETIME,
                            ExifInterface.TAG_DATETIME_ORIGINAL,
                            ExifInterface.TAG_DATETIME_DIGITIZED,
                            ExifInterface.TAG_IMAGE_WIDTH,
                            ExifInterface.TAG_IMAGE_LENGTH,
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.TAG_MAKE,
                            ExifInterface.TAG_MODEL,
                            ExifInterface.TAG_FOCAL_LENGTH,
                            ExifInterface.TAG_F_NUMBER,
                            ExifInterface.TAG_ISO_SPEED_RATINGS,
                            ExifInterface.TAG_EXPOSURE_TIME,
                            ExifInterface.TAG_FLASH,
                            ExifInterface.TAG_GPS_LATITUDE,
                            ExifInterface.TAG_GPS_LATITUDE_REF,
                            ExifInterface.TAG_GPS_LONGITUDE,
                            ExifInterface.TAG_GPS_LONGITUDE_REF,
                            ExifInterface.TAG_WHITE_BALANCE,
                            ExifInterface.TAG_SHUTTER_SPEED_VALUE,
                            ExifInterface.TAG_BRIGHTNESS_VALUE,
                            ExifInterface.TAG_CONTRAST,
                            ExifInterface.TAG_SATURATION,
                            ExifInterface.TAG_SHARPNESS
                        )
                        for (attributeTag in attributes) {
                            val attribute = sourceExif.getAttribute(attributeTag)
                            Log.i("MainActivity","---exif-tag: " + attributeTag + " value: " + attribute)
                            if (attribute != null) {
                                targetExif.setAttribute(attributeTag, attribute)
                            }
                        }
                        // Rewrites the output file so the copied tags are saved in it.
                        targetExif.saveAttributes()
                    }
                    // The Result is answered on the main thread because replies must go back on
                    // the platform thread.
                    withContext(Dispatchers.Main) {
                        result.success(isSuccess)
                    }
                }
            } catch (e: Exception) {
                // Any decode, I/O or EXIF failure is printed and answered with false rather than a
                // channel error.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    result.success(false)
                }
            }
        }
    }

    /**
     * Each WebView found through the webview_flutter external API is first removed from its parent
     * view group and then destroyed. Ids with no WebView are skipped.
     */
    private fun destroyWebView(call: MethodCall, result: MethodChannel.Result) {
        try {
            for (viewId in getWebViewIndices()) {
                val webView = WebViewFlutterAndroidExternalApi.getWebView(flutterEngine, viewId.toLong())
                    ?: continue
                if (webView.parent is ViewGroup) {
                    (webView.parent as ViewGroup).removeView(webView)
                }
                webView.destroy()
            }
        } catch (e: Exception) {
            // Errors are only logged, and WebViews handled before the failure stay destroyed. The
            // reply below is true either way.
            Log.i("MainActivity", "onDestroyWebView error: ${e.message}")
        }
        result.success(true)
    }

    /**
     * Stops every keep-alive mechanism through the KeepAliveHelper singleton and always replies
     * true.
     */
    private fun stopKeepAlive(call: MethodCall, result: MethodChannel.Result) {
        KeepAliveHelper.getInstance().stopAll()
        result.success(true)
    }

    /**
     * A true "isKeepAlive" starts keep-alive or requests permissions, unless it is already
     * running, in which case a fixed string is returned. Any other value turns it off, returning a
     * different fixed string if it was not running.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun setAppKeepAlive(call: MethodCall, result: MethodChannel.Result) {
        val activity = activity
        if (activity != null) {
            println("--onKeepAlive 进入保活方法--")
            val arguments: Map<String, Any>? =
                call.arguments as? Map<String, Any>
            // A missing key, a non-Boolean value or non-map arguments all count as false and take
            // the stop path.
            val isKeepAlive = (arguments?.get("isKeepAlive") as? Boolean)
            if (isKeepAlive != null && isKeepAlive) {
                if (KeepAliveHelper.getInstance().isKeepAlive(activity)) {
                    result.success("保活已经开启")
                    return
                } else {
                    // Both foreground-service permissions (the media-playback one from API 34)
                    // are needed before starting. Otherwise
                    // they are requested under AppCodes.getCurrentCode(), this call does
                    // not start anything, and the reply below is still true.
                    if (activity.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || activity.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK) == PackageManager.PERMISSION_GRANTED)) {
                        KeepAliveHelper.getInstance().start(activity)
                    } else {
                        activity.requestPermissions(
                            arrayOf(
                                Manifest.permission.FOREGROUND_SERVICE,
                                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK
                            ),
                            AppCodes.getCurrentCode())
                    }
                    println("--onKeepAlive-onKeepAlive-isKeepAlive = true")
                }
            } else {
                if (KeepAliveHelper.getInstance().isKeepAlive(activity)) {
                    KeepAliveHelper.getInstance().stop(activity)
                    println("--onKeepAlive-onKeepAlive-isKeepAlive = false")
                } else {
                    result.success("保活已经关闭")
                    return
                }
            }
            // Reached after a start, a permission request or a stop. For example, {"isKeepAlive":
            // false} while keep-alive is running stops it and replies true.
            result.success(true)
        } else {
            result.error("not-found-activity", "Not found 'activity'.", null)
        }
    }

    /**
     * Unregisters only the handler on the channel held in channel, which is the one from the most
     * recent attach. The companion reference is left as it is.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Nothing is taken from the binding. The activity comes only from attachFlutterEngine.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // From here on, the activity-dependent handlers reply not-found-activity, or "" for the
        // Wi-Fi address.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    /**
     * Clears the activity the same way as the config-change detach.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }
}
