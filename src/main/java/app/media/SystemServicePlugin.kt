/*
 * Answers Flutter method-channel queries about memory, storage, network, Wi-Fi, cellular cells,
 * permissions, keep-alive, WebViews and the screen flag, and sends low-memory warnings back to
 * Dart. Both onAttachedToEngine and initialize create a channel with the same name and register
 * this object as its handler, but only initialize stores the activity and the engine. onMethodCall
 * routes each method name to a handler, and each handler answers through the MethodChannel.Result
 * it is given; the storage breakdown and HEIC conversion do their work on an IO coroutine. The
 * companion keeps the most recently created channel so postLowMemoryWarning can reach Dart without
 * holding a plugin instance.
 */
package app.media

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrength
import android.telephony.TelephonyManager
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.config.AppCodes
import keepalive.KeepAliveHelper
import app.notify.NotificationHelper
import permission.PermissionHandler
import com.cyvaza.pixcheese.MainActivity
import common.MemoryWarningCallback
import common.MemoryWarningManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.ArrayDeque
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

/**
 * 系统服务查询插件（专用通道：CHANNEL_NAME）
 *
 * 使用场景：
 * - 所有与 Android 系统能力相关的查询型 MethodChannel 调用（应用存储硬件、系统质料、网络状态等）
 * - 业务方请调用：`app.media.SystemServicePlugin.postLowMemoryWarning(level)`
 */
class SystemServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Set only by initialize and read only by handleDestroyWebView; if only onAttachedToEngine
     * ran, reading it throws inside that handler's try block, which logs the exception and still
     * answers true.
     */
    private lateinit var flutterEngine: FlutterEngine
    /**
     * Replaced by each setup call, so onDetachedFromEngine clears the handler of whichever channel
     * was created last.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null until initialize runs and cleared by both detach callbacks; nothing in this class sets
     * it again after a reattach, so activity-based handlers then answer empty values or a
     * "not-found-activity" error.
     */
    private var activity: MainActivity? = null
    /**
     * Application context from either setup path; the storage breakdown, network types, cell
     * stations and data root read it, so those work even when activity is null.
     */
    private var appContext: Context? = null
    /**
     * Holds the observer created in handleAppUpdateDevice so that its lambda can remove itself
     * after the first delivery; a later call replaces the stored reference.
     */
    private lateinit var notificationPermissionObserver: Observer<Boolean>

    /**
     * activity is not taken from the binding here, so it is set only by initialize. Handlers that
     * need it answer empty or answer with an error while it is null.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    /**
     * Same effect as a full detach; because the reattach callback above leaves activity untouched,
     * it stays null once a configuration change has happened.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * Plugin-registry path: it wires the channel and the application context but not activity or
     * flutterEngine, so only handlers that need neither work after this path alone.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        appContext = binding.applicationContext
        // Last writer wins between this line and initialize; postLowMemoryWarning always uses
        // whichever channel was stored most recently.
        sharedChannel = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; sharedChannel still refers to this channel, so
        // postLowMemoryWarning may still call invokeMethod on it.
        channel.setMethodCallHandler(null)
    }

    /**
     * The API-level annotation matches the one on handleKeepAlive, which this router calls; the
     * routing itself is just a switch on call.method.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Names are matched exactly as written, including the ones spelled "RESOUCE"; an unmatched
        // name gets notImplemented, so a Dart caller receives a MissingPluginException.
        when (call.method) {
            "CURRENT_WIFI_INFO" -> handleCurrentWifiInfo(result)
            "CURRENT_WIFI_IPV4" -> handleCurrentWifiIpv4(result)
            "DEVICE_INFO" -> handleDeviceInfo(call, result)
            "GET_PHONE_DEVICE_NAME" -> handlePhoneDeviceName(call, result)
            "GET_STORAGE_INFO" -> handleStorageInfo(call, result)
            "GET_APP_STORAGE_INFO" -> handleGetAppStorageInfo(call, result)
            // These four names come from companion constants; traffic needs no context, and the
            // other three use appContext, falling back to activity where they need one.
            GET_APP_STORAGE_BREAKDOWN_METHOD -> handleGetAppStorageBreakdown(result)
            APP_NETWORK_TRAFFIC_METHOD -> handleAppNetworkTraffic(result)
            GET_NETWORK_TYPES_METHOD -> handleNetworkTypes(result)
            CELLULAR_BASE_STATIONS_METHOD -> handleCellularBaseStations(result)
            "ANDROID_ID" -> handleAndroidId(call, result)
            "APP_KEEP_ALIVE" -> handleKeepAlive(call, result)
            "STOP_KEEP_ALIVE" -> handleStopKeepAlive(call, result)
            "REQUEST_IMAGE_PERMISSION" -> handleImagePermission(call, result)
            "TS_RESOURCE_PATH" -> handleTsResourcePath(call, result)
            "TOOL_CONFIG_RESOUCE_PATH" -> handleToolGroupConfigPath(call, result)
            "TS_EFFECT_RESOUCE_PATH" -> handleTsEffectPath(call, result)
            "GET_ANDROID_APPLICATION_DATA_ROOT" -> handleGetDataRoot(result)
            "DESTROY_WEBVIEW" -> handleDestroyWebView(call, result)
            "CONVERT_HEIC_TO_JPG" -> handleConvertHeicToJpg(call, result)
            "APP_CONFIG_INIT" -> handleAppConfigInit(call, result)
            "SCENE_KEEP_ON" -> handleSceneKeepOn(call, result)
            "APP_UPDATE_DEVICE" -> handleAppUpdateDevice(call, result)
            else -> result.notImplemented()
        }
    }


    /**
     * Returns this via apply so the call can be chained; it creates its own channel on the
     * engine's dart executor messenger, and that channel replaces any earlier one as the handler
     * target and as sharedChannel.
     */
    fun initialize(mainActivity: MainActivity, flutterEngine: FlutterEngine) = apply {
        this.flutterEngine = flutterEngine
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_NAME
        )
        channel.setMethodCallHandler(this)
        this.activity = mainActivity
        this.appContext = mainActivity.applicationContext
        sharedChannel = channel
        // The system's low-memory signal reaches Dart through the companion (one registration).
        MemoryWarningManager.register(Companion)
    }

    /**
     * Off Wi-Fi getWifiInfo answers a map whose three keys hold empty strings, whereas a missing
     * activity yields an empty map, so Dart callers must accept both shapes.
     */
    fun handleCurrentWifiInfo(result: MethodChannel.Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.success(emptyMap<String, String>())
        } else {
            result.success(getWifiInfo(currentActivity))
        }
    }

    /**
     * An empty string means either that no activity is available or that the active network is not
     * Wi-Fi; the two cases cannot be told apart.
     */
    fun handleCurrentWifiIpv4(result: MethodChannel.Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.success("")
        } else {
            result.success(getWifiIpv4(currentActivity))
        }
    }

    fun handleDeviceInfo(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Unlike the Wi-Fi handlers, a missing activity here is reported as an error rather than
        // as an empty answer.
        val currentActivity = activity ?: return result.error("not-found-activity", "Not found 'activity'.", null)
        val activityManager = currentActivity.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val memoryInfo = android.app.ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val availableMemoryMB = memoryInfo.availMem / 1000000
        val thresholdMB = memoryInfo.threshold / 1000000
        // Megabytes here are decimal and truncated: a totalMem of 5,999,999,999 bytes becomes
        // 5999; the imei and mac fields fall back to empty strings when they cannot be read.
        result.success(
            mapOf(
                "memoryMB" to (memoryInfo.totalMem / 1000000),
                "imei" to readImei(currentActivity),
                "mac" to readMacAddress(),
                "ua" to readUserAgent(currentActivity)
            )
        )
    }

    fun handlePhoneDeviceName(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.success("")
        } else {
            // Without an activity the answer is an empty string, not an error.
            result.success(DeviceInfoHelper.getDeviceName(currentActivity))
        }
    }

    fun handleStorageInfo(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // The activity is only a presence check; the numbers describe the whole shared external
        // storage volume, not this app's usage.
        if (activity != null) {
            val externalStorage = StatFs(Environment.getExternalStorageDirectory().path)
            result.success(
                mapOf(
                    "total" to externalStorage.totalBytes,
                    "free" to externalStorage.availableBytes
                )
            )
        } else {
            result.error("not-found-activity", "Not found 'activity'.", null)
        }
    }

    fun handleGetAppStorageInfo(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (activity == null) return result.error("not-found-activity", "Not found 'activity'.", null)
        // Queries the default storage volume for this package under the current user handle.
        val storageStatsManager = activity!!.applicationContext.getSystemService(Context.STORAGE_STATS_SERVICE) as android.app.usage.StorageStatsManager
        val appStorageStats = storageStatsManager.queryStatsForPackage(
            StorageManager.UUID_DEFAULT,
            activity!!.applicationContext.packageName,
            Process.myUserHandle()
        )
        // Adds app and data bytes; data bytes already hold the cache. For example, 50 MB of app
        // and 40 MB of data, 10 MB of it cache, report 90 MB.
        val totalSize = appStorageStats.appBytes + appStorageStats.dataBytes
        println("--onGetAppStorageInfo-totalSize = $totalSize")
        result.success(
            mapOf(
                "total_app_storage" to (totalSize)
            )
        )
    }

    /**
     * Runs scanAppStorage on a new IO coroutine and answers on the main dispatcher, the thread
     * Flutter expects replies on; any exception from the scan is turned into the fallback shape.
     */
    fun handleGetAppStorageBreakdown(result: MethodChannel.Result) {
        val context = appContext
        if (context == null) {
            // Without a context the fallback is answered at once, on the calling thread.
            result.success(fallbackStorageBreakdown())
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val resultData = try {
                scanAppStorage(context)
            } catch (e: Exception) {
                fallbackStorageBreakdown()
            }
            withContext(Dispatchers.Main) {
                result.success(resultData)
            }
        }
    }

    /**
     * Reads this UID's received and sent byte counters from TrafficStats, which count since device
     * boot.
     */
    fun handleAppNetworkTraffic(result: MethodChannel.Result) {
        val uid = Process.myUid()
        val receivedBytes = TrafficStats.getUidRxBytes(uid)
        val transmittedBytes = TrafficStats.getUidTxBytes(uid)
        // Both counters must be supported; if either equals TrafficStats.UNSUPPORTED, both bytes
        // are reported as 0 and isSupported is false.
        val isSupported = receivedBytes != TrafficStats.UNSUPPORTED.toLong() &&
            transmittedBytes != TrafficStats.UNSUPPORTED.toLong()

        result.success(
            mapOf(
                "isSupported" to isSupported,
                "receivedBytes" to if (isSupported) receivedBytes else 0L,
                "transmittedBytes" to if (isSupported) transmittedBytes else 0L
            )
        )
    }

    fun handleNetworkTypes(result: MethodChannel.Result) {
        // The application context is preferred; with neither context available the answer is a
        // single UNKNOWN entry marked inactive.
        val context = appContext ?: activity
        if (context == null) {
            result.success(listOf(buildNetworkTypeEntry("UNKNOWN", false)))
            return
        }
        result.success(listNetworkTypes(context))
    }

    /**
     * The lint is suppressed because fine location is checked by hand below; every path answers
     * through buildCellularResult, with permissionState "contextUnavailable", "denied", "granted"
     * or "error" and isSupported true only on the final path.
     */
    @SuppressLint("MissingPermission")
    fun handleCellularBaseStations(result: MethodChannel.Result) {
        val context = appContext ?: activity
        if (context == null) {
            result.success(
                buildCellularResult(
                    isSupported = false,
                    permissionState = "contextUnavailable",
                    baseStations = emptyList(),
                    note = "Android Context 不可用，无法读取基站信息"
                )
            )
            return
        }

        // Only fine location is checked; without it the handler answers "denied" and never calls
        // TelephonyManager.
        val hasFineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasFineLocation) {
            result.success(
                buildCellularResult(
                    isSupported = false,
                    permissionState = "denied",
                    baseStations = emptyList(),
                    note = "缺少定位权限，Android 不允许读取 MCC/MNC、LAC/TAC、CID/ECI 等基站明细"
                )
            )
            return
        }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (telephonyManager == null) {
            result.success(
                buildCellularResult(
                    isSupported = false,
                    permissionState = "granted",
                    baseStations = emptyList(),
                    note = "当前设备未提供 TelephonyManager"
                )
            )
            return
        }

        // A SecurityException thrown despite the check above is still reported as "denied"; any
        // other exception becomes "error", with the message or class name placed in the note.
        val cellInfoList = try {
            telephonyManager.allCellInfo
        } catch (securityException: SecurityException) {
            result.success(
                buildCellularResult(
                    isSupported = false,
                    permissionState = "denied",
                    baseStations = emptyList(),
                    note = "系统拒绝读取基站信息：${securityException.message ?: "权限受限"}"
                )
            )
            return
        } catch (exception: Exception) {
            result.success(
                buildCellularResult(
                    isSupported = false,
                    permissionState = "error",
                    baseStations = emptyList(),
                    note = "读取 Android 基站信息失败：${exception.message ?: exception.javaClass.simpleName}"
                )
            )
            return
        }

        // A null list counts as empty, and cell types cellInfoToMap does not handle are dropped;
        // an NR cell whose identity fails the cast yields an empty map, which is kept.
        val baseStations = cellInfoList
            ?.mapNotNull { cellInfo -> cellInfoToMap(cellInfo) }
            ?: emptyList()

        // isSupported stays true even when no cells come back; only the note changes, depending on
        // whether the list is empty.
        result.success(
            buildCellularResult(
                isSupported = true,
                permissionState = "granted",
                baseStations = baseStations,
                note = if (baseStations.isEmpty()) {
                    "系统未返回基站信息，可能是无 SIM、飞行模式、当前无蜂窝网络或厂商策略限制"
                } else {
                    "已读取 Android 系统当前可见基站；字段为空表示系统未开放或该制式不适用"
                }
            )
        )
    }

    fun handleAndroidId(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // The ID comes from DeviceInfoHelper; a missing activity is reported as an error.
        val currentActivity = activity ?: return result.error("not-found-activity", "Not found 'activity'.", null)
        result.success(DeviceInfoHelper.getAndroidId(currentActivity))
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    fun handleKeepAlive(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (activity == null) return result.error("not-found-activity", "Not found 'activity'.", null)
        val currentActivity = activity!!
        println("--onKeepAlive 进入保活方法--")
        // Arguments must be a map with a Boolean under "isKeepAlive"; a missing map, a missing key
        // or a non-Boolean value all take the stop branch.
        val isKeepAlive = call.arguments as? Map<*, *>
        if (isKeepAlive?.get("isKeepAlive") as? Boolean == true) {
            // A service that is already running is reported with a string answer instead of true,
            // so Dart receives different types depending on state.
            if (KeepAliveHelper.getInstance().isRunning(currentActivity)) {
                result.success("保活已经开启")
                return
            }

            // Starts only when FOREGROUND_SERVICE is granted and, on API 34 and later, the
            // media-playback foreground permission is also granted.
            if (currentActivity.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || currentActivity.checkSelfPermission(
                    Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK
                ) == PackageManager.PERMISSION_GRANTED)
            ) {
                KeepAliveHelper.getInstance().start(currentActivity)
            } else {
                // Without those permissions both are requested with AppCodes.getCurrentCode();
                // nothing is started during this call, and result still receives true below.
                currentActivity.requestPermissions(
                    arrayOf(
                        Manifest.permission.FOREGROUND_SERVICE,
                        Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK
                    ),
                    AppCodes.getCurrentCode()
                )
            }
            println("--onKeepAlive-onKeepAlive-isKeepAlive = true")
        } else {
            // Stopping a service that is not running answers a string, mirroring the start branch.
            if (!KeepAliveHelper.getInstance().isRunning(currentActivity)) {
                result.success("保活已经关闭")
                return
            }
            KeepAliveHelper.getInstance().stop(currentActivity)
            println("--onKeepAlive-onKeepAlive-isKeepAlive = false")
        }
        // Reached after a start, a stop or a permission request.
        result.success(true)
    }

    fun handleStopKeepAlive(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Needs no activity, and stops everything KeepAliveHelper manages regardless of the
        // isKeepAlive state.
        KeepAliveHelper.getInstance().stopAll()
        result.success(true)
    }

    fun handleImagePermission(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val currentActivity = activity
        if (currentActivity == null) return result.error("not-found-activity", "Not found 'activity'.", null)
        // API 34 and later asks for full image access and user-selected access; API 33 asks for
        // READ_MEDIA_IMAGES; older versions ask for READ_EXTERNAL_STORAGE.
        val permissions = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            )
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // hasImagePermission checks only READ_MEDIA_IMAGES or READ_EXTERNAL_STORAGE, so on API 34
        // a request is still made when only user-selected access is granted.
        if (hasImagePermission(currentActivity)) {
            result.success(true)
            return
        }

        // On this path the handler never answers result itself; result goes to setPermissionResult
        // before the request, with AppCodes.getBaseCode() as the request code.
        currentActivity.setPermissionResult(result)
        currentActivity.requestPermissions(
            permissions,
            AppCodes.getBaseCode()
        )
    }

    fun handleTsResourcePath(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Fixed relative resource path strings, answered without any context; the next two
        // handlers do the same for effect configuration folders.
        result.success("ts_resources")
    }

    fun handleToolGroupConfigPath(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        result.success("effect/toolGroupConfig/")
    }

    fun handleTsEffectPath(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        result.success("effect/config/")
    }

    fun handleGetDataRoot(result: MethodChannel.Result) {
        val context = appContext
        if (context == null) {
            // Uses its own error code, unlike the "not-found-activity" code used by the
            // activity-based handlers.
            result.error("CONTEXT_UNAVAILABLE", "Application context is unavailable", null)
            return
        }
        result.success(context.dataDir.absolutePath)
    }

    /**
     * For each index from getSlotIndexes, looks up the WebView held by the engine, detaches it
     * from its parent ViewGroup and destroys it; any exception ends the loop early, is logged, and
     * the answer is still true.
     */
    fun handleDestroyWebView(call: MethodCall, result: MethodChannel.Result) {
        try {
            for (slotIndex in getSlotIndexes()) {
                val androidWebview = WebViewFlutterAndroidExternalApi.getWebView(
                    flutterEngine,
                    slotIndex.toLong()
                )
                val parent = androidWebview?.parent
                if (parent is ViewGroup) {
                    parent.removeView(androidWebview)
                }
                androidWebview?.destroy()
            }
        } catch (e: Exception) {
            Log.i("MainActivity", "onDestroyWebView error: ${e.message}")
        }
        result.success(true)
    }

    fun handleConvertHeicToJpg(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // inputFilePath and outputFilePath must be strings, because the hard casts throw on the
        // calling thread before any reply; the thumbnail path is optional, and thumbnailMaxLen
        // falls back to 300 when it is absent or not an Int.
        val arguments = call.arguments as Map<*, *>
        val inputFilePath = arguments["inputFilePath"] as String
        val outputFilePath = arguments["outputFilePath"] as String
        val thumbnailOutputFilePath = arguments["thumbnailOutputFilePath"] as? String
        val thumbnailMaxLen = arguments["thumbnailMaxLen"] as? Int ?: 300

        // result is passed to the converter, and this method never answers it, so the reply
        // depends on HeicToJpegConverter.run.
        CoroutineScope(Dispatchers.IO).launch {
            HeicToJpegConverter(
                sourcePath = inputFilePath,
                targetPath = outputFilePath,
                thumbnailPath = thumbnailOutputFilePath,
                thumbnailMaxSize = thumbnailMaxLen,
                result = result
            ).run()
        }
    }

    /**
     * Reads the "environment" string and prints it only when it is neither "prod" nor "Prod" and
     * an application is present; a missing or mistyped argument is printed, and the answer is true
     * in every case.
     */
    fun handleAppConfigInit(call: MethodCall, result: MethodChannel.Result) {
        try {
            val environment =
                (call.arguments) as Map<*, *>
            val envString = environment["environment"] as String
            if (activity?.application != null) {
                if (envString != "prod" && envString != "Prod") {
                    println("environment ===  $envString ")
                }
            }
        } catch (e: Exception) {
            println("The variable cannot be converted . ${call.arguments} ")
        }
        result.success(true)
    }

    /**
     * The argument must be a Boolean: true adds FLAG_KEEP_SCREEN_ON to the activity window and
     * false clears it; a non-Boolean is printed, and true is still answered.
     */
    fun handleSceneKeepOn(call: MethodCall, result: MethodChannel.Result) {
        val window = activity?.window
        if (window == null) {
            result.error("not-found-activity", "Not found 'activity'.", null)
            return
        }
        try {
            val isKeepOn = (call.arguments) as Boolean
            if (isKeepOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } catch (e: Exception) {
            println("The variable cannot be converted . ${call.arguments} ")
        }
        result.success(true)
    }

    /**
     * With notification permission granted it shows the notification at once; otherwise it
     * requests the permission and shows it when PermissionHandler's LiveData reports the outcome.
     * "update/device/" is answered in every case, even without an activity.
     */
    fun handleAppUpdateDevice(call: MethodCall, result: MethodChannel.Result) {
        val currentActivity = activity
        if (currentActivity != null) {
            if (currentActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                showNotification(call, currentActivity, true)
            } else {
                currentActivity.setPermissionResult(result)
                currentActivity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PermissionHandler.requestCode())
                PermissionHandler.register(currentActivity)
                // 监听权限授权结果
                notificationPermissionObserver =
                    Observer { isGranted ->
                        showNotification(call, currentActivity, isGranted)
                        PermissionHandler.permissionLiveData().removeObserver(notificationPermissionObserver)
                    }
                // The observer is bound to the activity's lifecycle and removes itself after its
                // first value, so each request shows at most one notification.
                PermissionHandler.permissionLiveData().observe(currentActivity, notificationPermissionObserver)
            }
        }
        result.success("update/device/")
    }

    /**
     * isGranted is passed to the builder, and build and show run whether it is true or false.
     */
    fun showNotification(call: MethodCall, activity: MainActivity, isGranted: Boolean) {
        val notification = NotificationHelper.Builder(activity)
        notification.attach(activity)
        notification.setArguments(call.arguments)
        notification.setShowNotification(isGranted)
        val nv = notification.build()
        nv.show()
    }

    /**
     * Totals for one top-level directory: logical is the sum of st_size, allocated is st_blocks
     * times 512, errors counts failed listings or lstat calls, partial means the deadline stopped
     * the walk, and skippedDirs counts directories deeper than MAX_DEPTH.
     */
    data class StorageDirectoryScan(
        val logical: Long,
        val allocated: Long,
        val fileCount: Int,
        val errors: Int,
        val partial: Boolean,
        val skippedDirs: Int
    )

    /**
     * Scans the internal data directory, external files directory and external cache directory in
     * that order; roots that are null, such as unmounted external storage, are skipped without
     * counting an error.
     */
    fun scanAppStorage(context: Context): Map<String, Any?> {
        val breakdownRoots = linkedMapOf<String, File?>(
            "internal" to context.dataDir,
            "external_files" to context.getExternalFilesDir(null),
            "external_cache" to context.externalCacheDir
        )

        var globalErrors = 0
        var priorityGlobalPartial = false
        /**
         * One shared deadline of 700,000,000 ns (0.7 s) from now covers every root and every
         * nested scan, so later roots may never be reached.
         */
        val traversalDeadline = System.nanoTime() + 700_000_000L
        val resultRoots = mutableListOf<Map<String, Any?>>()

        for ((sandboxRoot, rootDir) in breakdownRoots) {
            if (rootDir == null) continue

            try {
                val rootResult = scanRootDirectory(rootDir, sandboxRoot, traversalDeadline)
                resultRoots.add(rootResult.first)
                globalErrors += rootResult.second
                if (rootResult.third) {
                    priorityGlobalPartial = true
                }
            } catch (e: Exception) {
                globalErrors++
                priorityGlobalPartial = true
            }

            // 超过扫描时限时停止，结果标记为 partial
            if (System.nanoTime() >= traversalDeadline) {
                priorityGlobalPartial = true
                break
            }
        }

        /**
         * status becomes "partial" after a deadline stop or a thrown root; errors that were
         * counted without a stop are reported in "errors", while status stays "complete".
         */
        return buildStorageBreakdownResult(
            status = if (priorityGlobalPartial) "partial" else "complete",
            errors = globalErrors,
            resultRoots = resultRoots
        )
    }

    /**
     * Same version, status, errors and maxDepth keys as a real result, but it has no totals and no
     * roots, with errors fixed at 1.
     */
    fun fallbackStorageBreakdown(): Map<String, Any?> {
        return mapOf(
            "version" to 1,
            "status" to "partial",
            "errors" to 1,
            "maxDepth" to MAX_DEPTH,
            "sandbox_roots" to emptyList<Map<String, Any?>>()
        )
    }

    /**
     * Returns the root's map, its error count and whether the deadline interrupted it; each
     * subdirectory becomes its own entry, while loose files are merged into one "_root_files"
     * entry.
     */
    fun scanRootDirectory(rootDir: File, sandboxRoot: String, traversalDeadline: Long): Triple<Map<String, Any?>, Int, Boolean> {
        val subEntries = mutableListOf<Map<String, Any?>>()
        var rootErrors = 0
        var rootErrorAny = false

        // A listing that returns null yields no entries and no error; only a thrown exception
        // counts as an error.
        val topEntries = try {
            rootDir.listFiles() ?: emptyArray()
        } catch (e: Exception) {
            rootErrors++
            emptyArray<File>()
        }

        var aggregateLogicalSize = 0L
        var aggregateAllocatedSize: Long? = 0L
        var aggregateFileCount = 0

        for (entry in topEntries) {
            // Hitting the deadline leaves the remaining top-level entries unscanned and marks the
            // root as interrupted.
            if (System.nanoTime() >= traversalDeadline) {
                rootErrorAny = true
                break
            }

            val entryStats = lstatOrNull(entry)
            if (entryStats == null) {
                rootErrors++
                continue
            }

            // The file type is taken from st_mode masked with S_IFMT: symlinks are ignored,
            // directories are walked by scanDirectory, and every other type, including special
            // files, counts as a loose file.
            when (entryStats.st_mode and OsConstants.S_IFMT) {
                OsConstants.S_IFLNK -> {}
                OsConstants.S_IFDIR -> {
                    val subdirectoryResult = scanDirectory(entry, traversalDeadline)
                    subEntries += linkedMapOf(
                        "relativePath" to entry.name,
                        "logicalBytes" to subdirectoryResult.logical,
                        "fileCount" to subdirectoryResult.fileCount,
                        "status" to if (subdirectoryResult.partial || subdirectoryResult.errors > 0) "partial" else "complete",
                        "allocatedBytes" to subdirectoryResult.allocated,
                        "skippedDirCount" to subdirectoryResult.skippedDirs
                    )
                    rootErrors += subdirectoryResult.errors
                    if (subdirectoryResult.partial) {
                        rootErrorAny = true
                    }
                }
                else -> {
                    // A file of 100 bytes that uses 8 blocks adds 100 to the logical size and 4096
                    // to the allocated size.
                    aggregateFileCount++
                    aggregateLogicalSize += entryStats.st_size
                    aggregateAllocatedSize = (aggregateAllocatedSize ?: 0L) + entryStats.st_blocks * 512L
                }
            }
        }

        // The pseudo-entry appears only when at least one loose file was counted, and it is always
        // marked "complete".
        if (aggregateFileCount > 0) {
            subEntries += linkedMapOf(
                "relativePath" to "_root_files",
                "logicalBytes" to aggregateLogicalSize,
                "allocatedBytes" to aggregateAllocatedSize,
                "fileCount" to aggregateFileCount,
                "status" to "complete"
            )
        }

        // The root's allocated total is given only when every entry has a numeric allocatedBytes;
        // otherwise it is null, not a partial sum.
        val allocatedSizeFromEntries = subEntries.mapNotNull { entry ->
            (entry["allocatedBytes"] as? Number)?.toLong()
        }

        return Triple(
            linkedMapOf(
                "relativePath" to sandboxRoot,
                "logicalBytes" to subEntries.sumOf { entry ->
                    (entry["logicalBytes"] as? Number)?.toLong() ?: 0L
                },
                "allocatedBytes" to if (allocatedSizeFromEntries.size == subEntries.size) {
                    allocatedSizeFromEntries.sum()
                } else {
                    null
                },
                "fileCount" to subEntries.sumOf { entry ->
                    (entry["fileCount"] as? Number)?.toInt() ?: 0
                },
                "skippedDirCount" to subEntries.sumOf { entry ->
                    (entry["skippedDirCount"] as? Number)?.toInt() ?: 0
                },
                "status" to if (rootErrorAny || rootErrors > 0) "partial" else "complete",
                "directories" to subEntries
            ),
            rootErrors,
            rootErrorAny
        )
    }

    /**
     * Sums logical bytes and file counts over all roots; totalAllocatedBytes is null when there
     * are no roots or when any root lacks a numeric value, so roots of 4096 and null give null.
     */
    fun buildStorageBreakdownResult(status: String, errors: Int, resultRoots: List<Map<String, Any?>>): Map<String, Any?> {
        return linkedMapOf(
            "version" to 1,
            "status" to status,
            "errors" to errors,
            "maxDepth" to MAX_DEPTH,
            "totalLogicalBytes" to resultRoots.sumOf { entry ->
                (entry["logicalBytes"] as? Number)?.toLong() ?: 0L
            },
            "totalFileCount" to resultRoots.sumOf { entry ->
                (entry["fileCount"] as? Number)?.toInt() ?: 0
            },
            "totalAllocatedBytes" to if (resultRoots.isNotEmpty() && resultRoots.mapNotNull { entry ->
                    (entry["allocatedBytes"] as? Number)?.toLong()
                }.size == resultRoots.size) {
                resultRoots.mapNotNull { entry ->
                    (entry["allocatedBytes"] as? Number)?.toLong()
                }.sum()
            } else {
                null
            },
            "sandbox_roots" to resultRoots
        )
    }

    /**
     * Depth-first walk that uses ArrayDeque as a stack: root starts at depth 1, and a child
     * directory is pushed only while depth is below MAX_DEPTH. With MAX_DEPTH 3 and root/a/b/c,
     * root, a and b are listed, while c is counted in skippedDirs and its files are not counted.
     */
    fun scanDirectory(root: File, traversalDeadline: Long): StorageDirectoryScan {
        val pendingEntries = ArrayDeque<Pair<File, Int>>()
        pendingEntries.add(root to 1)

        var logicalBytes = 0L
        var allocatedBytes = 0L
        var fileCount = 0
        var errorCount = 0
        var partial = false
        var skippedDirCount = 0

        while (pendingEntries.isNotEmpty()) {
            if (System.nanoTime() >= traversalDeadline) {
                partial = true
                break
            }

            val (currentDir, depth) = pendingEntries.removeLast()
            val children = try {
                // An unreadable directory whose listing returns null adds nothing and no error;
                // only an exception counts.
                currentDir.listFiles() ?: emptyArray()
            } catch (e: Exception) {
                errorCount++
                continue
            }

            for (child in children) {
                // The deadline is checked before each child, and the partial check below stops the
                // outer loop too, so an interrupted walk returns whatever was summed so far.
                if (System.nanoTime() >= traversalDeadline) {
                    partial = true
                    break
                }

                val childStats = lstatOrNull(child)
                if (childStats == null) {
                    errorCount++
                    continue
                }

                when (childStats.st_mode and OsConstants.S_IFMT) {
                    // Symlinks are neither followed nor counted, so links cannot make the walk
                    // loop or count a target twice.
                    OsConstants.S_IFLNK -> continue
                    OsConstants.S_IFDIR -> {
                        if (depth < MAX_DEPTH) {
                            pendingEntries.add(child to depth + 1)
                        } else {
                            skippedDirCount++
                        }
                    }
                    else -> {
                        fileCount++
                        logicalBytes += childStats.st_size
                        allocatedBytes += childStats.st_blocks * 512L
                    }
                }
            }

            if (partial) {
                break
            }
        }

        return StorageDirectoryScan(
            logical = logicalBytes,
            allocated = allocatedBytes,
            fileCount = fileCount,
            errors = errorCount,
            partial = partial,
            skippedDirs = skippedDirCount
        )
    }

    /**
     * Uses lstat so that links are described rather than followed; any failure becomes null, which
     * callers count as one error.
     */
    fun lstatOrNull(file: File): StructStat? {
        return try {
            Os.lstat(file.absolutePath)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only networks that have both the INTERNET and VALIDATED capabilities are kept; "NONE" means
     * the system listed no networks, and "UNKNOWN" means no service was available or no network
     * qualified.
     */
    fun listNetworkTypes(context: Context): List<Map<String, Any>> {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            return listOf(buildNetworkTypeEntry("UNKNOWN", false))
        }

        val networks = connectivityManager.allNetworks
        if (networks.isEmpty()) {
            return listOf(buildNetworkTypeEntry("NONE", false))
        }

        val activeNetwork = connectivityManager.activeNetwork
        val networkTypeMap = linkedMapOf<String, Boolean>()

        for (network in networks) {
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) {
                continue
            }

            // Transports are tested in this order, so a VPN that also reports Wi-Fi is counted as
            // "VPN"; networks matching none of the five transports are skipped.
            val networkType = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "BLUETOOTH"
                else -> null
            } ?: continue

            val isActive = network == activeNetwork
            // Networks of the same type merge into one entry whose flag is true if any of them is
            // the active network; for two cellular networks where the second is active, the result
            // is one CELLULAR entry with true.
            networkTypeMap[networkType] = (networkTypeMap[networkType] == true) || isActive
        }

        if (networkTypeMap.isEmpty()) {
            return listOf(buildNetworkTypeEntry("UNKNOWN", false))
        }

        return networkTypeMap.entries.map { entry ->
            buildNetworkTypeEntry(entry.key, entry.value)
        }
    }

    /**
     * The carriers list is the same three names on every path, whatever cells were found.
     */
    fun buildCellularResult(
        isSupported: Boolean,
        permissionState: String,
        baseStations: List<Map<String, Any>>,
        note: String
    ): Map<String, Any> {
        return mapOf(
            "isSupported" to isSupported,
            "permissionState" to permissionState,
            "carriers" to listOf("移动", "联通", "电信"),
            "baseStations" to baseStations,
            "note" to note
        )
    }

    fun buildNetworkTypeEntry(type: String, isActive: Boolean): Map<String, Any> {
        return mapOf(
            "type" to type,
            "isActive" to isActive
        )
    }

    /**
     * Subclasses not listed here map to null, which handleCellularBaseStations drops.
     */
    fun cellInfoToMap(cellInfo: CellInfo): Map<String, Any>? {
        return when (cellInfo) {
            is CellInfoGsm -> gsmCellInfoToMap(cellInfo)
            is CellInfoWcdma -> wcdmaCellInfoToMap(cellInfo)
            is CellInfoLte -> lteCellInfoToMap(cellInfo)
            is CellInfoNr -> nrCellInfoToMap(cellInfo)
            is CellInfoCdma -> cdmaCellInfoToMap(cellInfo)
            is CellInfoTdscdma -> tdscdmaCellInfoToMap(cellInfo)
            else -> null
        }
    }

    /**
     * Fields whose value is an Int extreme become null through toIntOrNull and are then removed by
     * dropNullValues, so Dart sees missing keys rather than nulls; the other radio mappers follow
     * the same pattern.
     */
    fun gsmCellInfoToMap(cellInfo: CellInfoGsm): Map<String, Any> {
        val cellIdentity = cellInfo.cellIdentity
        val signal = cellInfo.cellSignalStrength

        return buildCellBaseMap("GSM", cellInfo, signal).apply {
            putCarrierFields(readGsmMcc(cellIdentity), readGsmMnc(cellIdentity))
            put("lac", toIntOrNull(cellIdentity.lac))
            put("cid", toIntOrNull(cellIdentity.cid))
            put("arfcn", toIntOrNull(cellIdentity.arfcn))
            put("bsic", toIntOrNull(cellIdentity.bsic))
        }.dropNullValues()
    }

    fun wcdmaCellInfoToMap(cellInfo: CellInfoWcdma): Map<String, Any> {
        val cellIdentity = cellInfo.cellIdentity
        val signal = cellInfo.cellSignalStrength

        return buildCellBaseMap("WCDMA", cellInfo, signal).apply {
            putCarrierFields(readWcdmaMcc(cellIdentity), readWcdmaMnc(cellIdentity))
            put("lac", toIntOrNull(cellIdentity.lac))
            put("cid", toIntOrNull(cellIdentity.cid))
            put("psc", toIntOrNull(cellIdentity.psc))
            put("uarfcn", toIntOrNull(cellIdentity.uarfcn))
        }.dropNullValues()
    }

    fun lteCellInfoToMap(cellInfo: CellInfoLte): Map<String, Any> {
        val cellIdentity = cellInfo.cellIdentity
        val signal = cellInfo.cellSignalStrength

        return buildCellBaseMap("LTE", cellInfo, signal).apply {
            putCarrierFields(readLteMcc(cellIdentity), readLteMnc(cellIdentity))
            put("tac", toIntOrNull(cellIdentity.tac))
            // The LTE identity's ci value is published under the key "eci".
            put("eci", toIntOrNull(cellIdentity.ci))
            put("pci", toIntOrNull(cellIdentity.pci))
            put("earfcn", toIntOrNull(cellIdentity.earfcn))
        }.dropNullValues()
    }

    /**
     * No MCC or MNC is read for CDMA, so carrierName is fixed at "未知"; latitude and longitude are
     * passed on as the raw integers from the identity.
     */
    fun cdmaCellInfoToMap(cellInfo: CellInfoCdma): Map<String, Any> {
        val cellIdentity = cellInfo.cellIdentity
        val signal = cellInfo.cellSignalStrength

        return buildCellBaseMap("CDMA", cellInfo, signal).apply {
            put("carrierName", "未知")
            put("networkId", toIntOrNull(cellIdentity.networkId))
            put("systemId", toIntOrNull(cellIdentity.systemId))
            put("baseStationId", toIntOrNull(cellIdentity.basestationId))
            put("latitude", toIntOrNull(cellIdentity.latitude))
            put("longitude", toIntOrNull(cellIdentity.longitude))
        }.dropNullValues()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun tdscdmaCellInfoToMap(cellInfo: CellInfoTdscdma): Map<String, Any> {
        val cellIdentity = cellInfo.cellIdentity
        val signal = cellInfo.cellSignalStrength

        return buildCellBaseMap("TD-SCDMA", cellInfo, signal).apply {
            putCarrierFields(cellIdentity.mccString, cellIdentity.mncString)
            put("lac", toIntOrNull(cellIdentity.lac))
            put("cid", toIntOrNull(cellIdentity.cid))
            put("cpid", toIntOrNull(cellIdentity.cpid))
            put("uarfcn", toIntOrNull(cellIdentity.uarfcn))
        }.dropNullValues()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun nrCellInfoToMap(cellInfo: CellInfoNr): Map<String, Any> {
        // An identity that is not CellIdentityNr returns an empty map instead of null, so the
        // caller keeps an entry with no fields.
        val cellIdentity = cellInfo.cellIdentity as? CellIdentityNr ?: return emptyMap()
        val signal = cellInfo.cellSignalStrength

        return buildCellBaseMap("NR", cellInfo, signal).apply {
            putCarrierFields(cellIdentity.mccString, cellIdentity.mncString)
            put("tac", toIntOrNull(cellIdentity.tac))
            // nci is a Long, so it goes through the Long version of the sentinel filter.
            put("nci", toLongOrNull(cellIdentity.nci))
            put("pci", toIntOrNull(cellIdentity.pci))
            put("nrarfcn", toIntOrNull(cellIdentity.nrarfcn))
        }.dropNullValues()
    }

    /**
     * Built as a mutable map that allows nulls so that each mapper can add its own fields before
     * dropNullValues strips the absent ones.
     */
    fun buildCellBaseMap(
        radioType: String,
        cellInfo: CellInfo,
        signal: CellSignalStrength
    ): MutableMap<String, Any?> {
        return mutableMapOf(
            "radioType" to radioType,
            "registered" to cellInfo.isRegistered,
            "dbm" to toIntOrNull(signal.dbm),
            "asuLevel" to toIntOrNull(signal.asuLevel),
            "level" to toIntOrNull(signal.level)
        )
    }

    /**
     * carrierName is always a string, while a null mcc or mnc is later removed with the other null
     * fields.
     */
    fun MutableMap<String, Any?>.putCarrierFields(mcc: String?, mnc: String?) {
        this["mcc"] = mcc
        this["mnc"] = mnc
        this["carrierName"] = resolveCarrierName(mcc, mnc)
    }

    /**
     * These six readers return the identity's MCC and MNC strings unchanged, which may be null.
     */
    fun readGsmMcc(cellIdentity: CellIdentityGsm): String? {
        return cellIdentity.mccString
    }

    fun readGsmMnc(cellIdentity: CellIdentityGsm): String? {
        return cellIdentity.mncString
    }

    fun readLteMcc(cellIdentity: CellIdentityLte): String? {
        return cellIdentity.mccString
    }

    fun readLteMnc(cellIdentity: CellIdentityLte): String? {
        return cellIdentity.mncString
    }

    fun readWcdmaMcc(cellIdentity: CellIdentityWcdma): String? {
        return cellIdentity.mccString
    }

    fun readWcdmaMnc(cellIdentity: CellIdentityWcdma): String? {
        return cellIdentity.mncString
    }

    /**
     * The MCC must equal "460" after trimming, otherwise the result is "未知"; the MNC is trimmed
     * and left-padded to two digits, so " 7" becomes "07" and maps to "移动", while a null or
     * three-digit MNC falls to "未知".
     */
    fun resolveCarrierName(mcc: String?, mnc: String?): String {
        if (mcc?.trim() != "460") {
            return "未知"
        }

        return when (mnc?.trim()?.padStart(2, '0')) {
            "00", "02", "04", "07", "08" -> "移动"
            "01", "06", "09" -> "联通"
            "03", "05", "11" -> "电信"
            else -> "未知"
        }
    }

    /**
     * Both Int extremes are treated as "no value": a dbm of -85 is kept, while Int.MAX_VALUE
     * becomes null.
     */
    fun toIntOrNull(value: Int): Int? {
        return value.takeUnless { it == Int.MAX_VALUE || it == Int.MIN_VALUE }
    }

    /**
     * Same rule for Long fields: either Long extreme yields null.
     */
    fun toLongOrNull(value: Long): Long? {
        return value.takeUnless { it == Long.MAX_VALUE || it == Long.MIN_VALUE }
    }

    /**
     * Builds a new map that holds only the non-null entries, keeping their original order.
     */
    fun Map<String, Any?>.dropNullValues(): Map<String, Any> {
        return mapNotNull { (key, value) ->
            value?.let { key to it }
        }.toMap()
    }

    /**
     * Fixed list of the indexes that handleDestroyWebView looks up in the engine.
     */
    fun getSlotIndexes(): List<Int> {
        return listOf(
           0, 1
        )
    }

    /**
     * 获取当前 WIFI 信息
     */
    fun getWifiInfo(context: Context): Map<String, String> {
        // The IPv4 lookup runs first; when it is empty, WifiManager is never queried and all three
        // keys hold empty strings.
        val ipv4 = getWifiIpv4(context)
        if (ipv4.isEmpty()) return mapOf("ssid" to "", "bssid" to "", "ip" to "")
        val wifiInfo = try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifiManager?.connectionInfo
        } catch (e: Exception) {
            null
        }
        // bssid passes through sanitizeSsid as well, so its placeholder values also become empty
        // strings.
        return mapOf(
            "ssid" to sanitizeSsid(wifiInfo?.ssid),
            "bssid" to sanitizeSsid(wifiInfo?.bssid),
            "ip" to ipv4
        )
    }

    /**
     * The active network must use Wi-Fi transport, but the address is taken from the first
     * interface that is up, is not loopback and has "wlan" in its lowercased name; that
     * interface's first non-loopback IPv4 address is returned. Every failure, including an
     * exception, yields an empty string.
     */
    fun getWifiIpv4(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return ""
        val activeNetwork = connectivityManager.activeNetwork ?: return ""
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return ""
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ""
        }
        return try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { networkInterface ->
                    networkInterface.isUp && !networkInterface.isLoopback && networkInterface.name.lowercase(Locale.getDefault())
                        .contains("wlan")
                }
                .firstNotNullOfOrNull { networkInterface ->
                    networkInterface.inetAddresses
                        .toList()
                        .find { inetAddress -> inetAddress is Inet4Address && !inetAddress.isLoopbackAddress }
                }
                ?.hostAddress
                .orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Null, blank and the two literal placeholder values become empty strings; otherwise leading
     * and trailing double quotes are stripped, so "\"Home\"" becomes Home.
     */
    fun sanitizeSsid(value: String?): String {
        if (value.isNullOrBlank() || value == "<unknown ssid>" || value == "02:00:00:00:00:00") {
            return ""
        }
        return value.trim('"')
    }

    /**
     * Both API 33 and API 34 and later check only READ_MEDIA_IMAGES; older versions check
     * READ_EXTERNAL_STORAGE.
     */
    fun hasImagePermission(activity: MainActivity): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        }
        // Android 12及以下版本
        return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 读取第一个带硬件地址的网卡的 mac 地址
     */
    fun readMacAddress(): String {
        // Takes the first interface, in enumeration order, that reports a hardware address and
        // formats its bytes as uppercase hex joined by colons, so bytes 0x0A and 0x1B give
        // "0A:1B"; an exception yields an empty string.
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                val macBytes = nif.hardwareAddress ?: continue
                return macBytes.joinToString(":") { "%02X".format(it) }
            }
        } catch (e: Exception) {

        }
        return ""
    }

    /**
     * Only SecurityException is caught and returned as an empty string; a null IMEI also becomes
     * an empty string, while other exceptions reach handleDeviceInfo.
     */
    fun readImei(context: Context): String {
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            @Suppress("DEPRECATION")
            telephonyManager.imei.orEmpty()
        } catch (e: SecurityException) {
            ""
        }
    }

    /**
     * If the default user agent cannot be read, a WebView is created just to read its settings,
     * which must happen on a thread where creating a WebView is allowed.
     */
    fun readUserAgent(context: Context): String {
        return try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            WebView(context).settings.userAgentString
        }
    }

    /**
     * Holds the method-name constants and the shared channel, and serves as the
     * MemoryWarningCallback that initialize registers.
     */
    companion object : MemoryWarningCallback {
        const val CHANNEL_NAME = "com.cyvaza.cheese.system.service"
        const val LOW_MEMORY_WARNING = "LOW_MEMORY_WARNING"
        const val GET_NETWORK_TYPES_METHOD = "getNetworkTypes"
        const val APP_NETWORK_TRAFFIC_METHOD = "getAppNetworkTraffic"
        const val CELLULAR_BASE_STATIONS_METHOD = "getCellularBaseStations"
        const val GET_APP_STORAGE_BREAKDOWN_METHOD = "GET_APP_STORAGE_BREAKDOWN"
        /**
         * Deepest level at which scanDirectory still lists a directory; it is also reported to
         * Dart as "maxDepth".
         */
        const val MAX_DEPTH = 3
        /**
         * Written by both setup paths and read only by postLowMemoryWarning; it is not cleared on
         * detach.
         */
        private var sharedChannel: MethodChannel? = null

        /**
         * 在主线程向 Flutter 端发送低内存警告。
         */
        @JvmStatic
        fun postLowMemoryWarning(level: Int? = null) {
            // Before any setup has run there is no channel, and the warning is dropped silently.
            val channel = sharedChannel ?: return
            // Posted to the main looper so invokeMethod runs on the platform thread, whichever
            // thread the warning came from.
            Handler(Looper.getMainLooper()).post {
                notifyLowMemoryChannel(channel, level)
            }
        }

        private fun notifyLowMemoryChannel(channel: MethodChannel, level: Int?) {
            try {
                // The argument is a map with "level" when a level is given, otherwise null;
                // invocation failures are logged, not rethrown.
                channel.invokeMethod(LOW_MEMORY_WARNING, level?.let { mapOf("level" to it) })
            } catch (e: Exception) {
                Log.w(CHANNEL_NAME, "notifyLowMemoryWarning failed: ${e.message}")
            }
        }

        /**
         * The system callback carries no level, so Dart receives a null argument.
         */
        override fun onLowMemory() = postLowMemoryWarning()

        internal val mutex = kotlinx.coroutines.sync.Mutex()
    }
}
