/*
 * Hosts the Flutter engine: while the engine is configured it builds native channel and plugin
 * objects on the engine's binary messenger and keeps each in a field so lifecycle callbacks can
 * reach them later. The splash screen stays up until the renderer reports its first Flutter frame
 * or a 5-second timer fires; both paths set the shared splashReleased flag. USB attach intents
 * from non-PTP devices are forwarded to Dart over a dedicated channel, while PTP intents arriving
 * through onNewIntent go to the camera controller. Permission results are routed by request code,
 * and onDestroy tears down the listener, timer and native helpers.
 */
package com.cyvaza.pixcheese

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope

import bridge.ActivityBridge
import app.camera.CameraControl
import app.config.AppCodes
import extension.ExtensionPlugin
import app.camera.ftp.CameraFtpBridge
import app.imageconvert.AssetEntityConvertPlugin
import app.imageconvert.ImageCovertPlugin
import app.imageconvert.OriginEntityConvertPlugin
import keepalive.KeepAliveHelper
import app.logging.AppEnvironment
import app.media.SystemServicePlugin
import messaging.MessagingPlugin
import permission.PermissionHandler
import registrar.ChannelRegistrar
import app.startup.ColdStartTrace
import app.startup.StartupBootstrapHandler
import app.startup.StartupConfig
import com.cyvaza.pixcheese.channel.flutter_gl.FlutterGlPlugin
import com.cyvaza.pixcheese.channel.network.NetworkChannel
import com.cyvaza.pixcheese.core_business.manager.UsbDeviceManager
import com.cyvaza.pixcheese.ndk.ImageCodec
import com.ixribex.cameraptp.ptp.PtpConstants

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import zaltelix.ZalteLixPlugin

import qiyu.im.bridge.QiyuSdk

import webview.proxy.WebViewProxyPlugin

class MainActivity : FlutterActivity() {

    private var usbDeviceManager: UsbDeviceManager? = null
    private var cameraControl: CameraControl? = null
    private var cameraFtpBridge: CameraFtpBridge? = null
    /**
     * Pending Dart reply stored by setPermissionResult; it is answered and cleared only when a
     * result with the base request code arrives.
     */
    private var permissionResult: MethodChannel.Result? = null
    private var systemServicePlugin: SystemServicePlugin? = null
    private var activityBridge: ActivityBridge? = null
    private var messagingPlugin: MessagingPlugin? = null
    private var networkChannel: NetworkChannel? = null
    private var usbAttachChannel: MethodChannel? = null
    private var channelRegistrar: ChannelRegistrar? = null
    private var assetEntityConvertPlugin: AssetEntityConvertPlugin? = null
    private var originEntityConvertPlugin: OriginEntityConvertPlugin? = null
    private var imageCovertPlugin: ImageCovertPlugin? = null
    private var zalteLixPlugin: ZalteLixPlugin? = null
    private var extensionPlugin: ExtensionPlugin? = null
    private var webViewProxyPlugin: WebViewProxyPlugin? = null
    private var startupBootstrap: StartupBootstrapHandler? = null
    /**
     * Created eagerly and never null, because configureFlutterEngine hands this same instance both
     * to ImageCodec and to the engine's plugin registry.
     */
    private var glPlugin: FlutterGlPlugin = FlutterGlPlugin()

    /**
     * Main-looper handler that only carries the splash timeout, so
     * removeCallbacksAndMessages(null) here cancels just that timer.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    @Volatile
    private var splashReleased: Boolean = false

    private val uiDisplayedListener =
            object : FlutterUiDisplayListener {
                // Left empty, so splashReleased is never reset once set.
                override fun onFlutterUiNoLongerDisplayed() {
                }

                // First Flutter frame: marks boot as completed, lets the splash go and clears the
                // handler, which cancels the 5000 ms timeout before it can fire.
                override fun onFlutterUiDisplayed() {
                    AppEnvironment.infoWithTag("MainActivity", "onFlutterUiDisplayed -> release splash")
                    ColdStartTrace.log("flutter_ui_displayed")
                    StartupConfig.markBootCompleted(applicationContext)
                    splashReleased = true
                    mainHandler.removeCallbacksAndMessages(null)
                }
            }

    /**
     * Acts only when the intent carries the notification extra; if the first dispatch returns
     * false it retries once after 2000 ms and clears the intent whatever the retry returns.
     */
    private fun handleNotifyIntent() {
        //点击推送通知会执行的事件
        //判断是不是点击了通知栏通知
        if (this.intent.hasExtra("com.qiyukf.nim.EXTRA.NOTIFY_CONTENT")) {
            if (QiyuSdk.dispatchNotifyClick(this, null, null)) {
                this.clearIntent()
            } else {
                lifecycleScope.launch {
                    delay(2000)
                    QiyuSdk.dispatchNotifyClick(this@MainActivity, null, null)
                    clearIntent()
                }
            }
        }
    }

    /**
     * Replacing the intent with an empty one makes the hasExtra check fail on later calls, so one
     * notification is not dispatched again.
     */
    private fun clearIntent() {
        setIntent(Intent())
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        AppEnvironment.infoWithTag("MainActivity", "configureFlutterEngine")
        ColdStartTrace.log("configure_flutter_engine_start", "engineId=${System.identityHashCode(flutterEngine)}")
        // The native codec receives the asset manager and starts memory monitoring before any
        // plugin that might call into it is created.
        ImageCodec.JNI_getAssetManager(this.assets)
        ImageCodec.startMemoryMonitoring(this)
        // Hooks the renderer so the first displayed frame releases the splash; onDestroy removes
        // the same listener object.
        flutterEngine.renderer.addIsDisplayingFlutterUiListener(uiDisplayedListener)
        super.configureFlutterEngine(flutterEngine)
        val appContext = applicationContext
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The attempt start time from StartupConfig is passed in; detachBootstrapChannel disposes
        // this handler in onDestroy.
        startupBootstrap = StartupBootstrapHandler(appContext, messenger, StartupConfig.getAttemptStartNanos())

        // ImageCodec gets the GL plugin before the engine registers it, so both refer to one
        // instance.
        ImageCodec.setGLPlugin(glPlugin)
        flutterEngine.plugins.add(glPlugin)

        usbDeviceManager = UsbDeviceManager(this)
        messagingPlugin = MessagingPlugin().attach(this, messenger)
        systemServicePlugin = SystemServicePlugin().initialize(this, flutterEngine)
        webViewProxyPlugin = WebViewProxyPlugin().attachToEngine(flutterEngine)

        cameraControl = CameraControl(this, messenger)

        cameraFtpBridge = CameraFtpBridge(this, messenger)

        activityBridge = ActivityBridge().attach(this, messenger)
        networkChannel = NetworkChannel(this, messenger)

        // USB attach 通道：透传非 PTP 设备的 attach 事件到 Flutter
        usbAttachChannel = MethodChannel(messenger, "com.cyvaza.cheese.usb.attach")

        channelRegistrar = ChannelRegistrar().register(this, messenger)
        assetEntityConvertPlugin = AssetEntityConvertPlugin().attach(this, messenger)
        originEntityConvertPlugin = OriginEntityConvertPlugin().setup(this, messenger)
        imageCovertPlugin = ImageCovertPlugin().attachToMessenger(messenger)
        zalteLixPlugin = ZalteLixPlugin().attach(this, messenger)
        extensionPlugin = ExtensionPlugin().attach(this, messenger)

        // Paired with the start trace above through the same engine identity hash, so the two log
        // lines can be matched per engine.
        ColdStartTrace.log("configure_flutter_engine_finished", "engineId=${System.identityHashCode(flutterEngine)}")
    }

    /**
     * A RuntimeException from dispose is only logged; finally nulls the field, so a second call
     * does nothing.
     */
    private fun detachBootstrapChannel() {
        try {
            startupBootstrap?.dispose()
        } catch (e: RuntimeException) {
            Log.e("MainActivity", "detach startup bootstrap channel failed", e)
        } finally {
            startupBootstrap = null
        }
    }

    /**
     * Dart's entrypoint receives exactly one argument, the stage flag of the current startup
     * decision.
     */
    override fun getDartEntrypointArgs(): List<String> {
        return listOf(StartupConfig.getCurrentDecision().stageFlag)
    }

    /**
     * 非 PTP 设备的 USB attach 由 Activity 透传给 Flutter；
     * PTP 设备在此忽略。
     */
    private fun handleUsbAttachIntent(intent: Intent?) {
        // A null intent or any action other than device-attached is ignored.
        intent ?: return
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED != intent.action) return
        // PTP 设备不在此处理
        if (isPtpIntent(intent)) return
        // 非 PTP 设备：透传 attach 事件到 Flutter
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        AppEnvironment.infoWithTag(
                "MainActivity",
                "usb: attached (non-ptp) vid=${device?.vendorId} pid=${device?.productId} name=${device?.productName}"
        )
        // isPtpIntent returns false when the device extra is missing, so a null device reaches
        // here and is reported with every device field null.
        reportUsbAttach(device)
    }

    /**
     * PTP means the extra holds a device whose vendor id PtpConstants accepts; no device means not
     * PTP.
     */
    private fun isPtpIntent(intent: Intent): Boolean {
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        return device != null && PtpConstants.isCompatibleVendor(device.vendorId)
    }

    /**
     * All device values may be null; the action and source entries are fixed strings, so Dart can
     * tell where the event came from.
     */
    private fun reportUsbAttach(device: UsbDevice?) {
        val payload = hashMapOf(
            "vendorId" to device?.vendorId,
            "productId" to device?.productId,
            "deviceName" to device?.deviceName,
            "productName" to device?.productName,
            "manufacturerName" to device?.manufacturerName,
            "action" to UsbManager.ACTION_USB_DEVICE_ATTACHED,
            "source" to "handleUsbAttachIfNeeded"
        )
        // After onDestroy the channel is null and the event is dropped silently.
        usbAttachChannel?.invokeMethod("USB_ATTACH_ON_ATTACHED", payload)
    }

    /**
     * After 5000 ms, if no frame has released the splash yet, sets the flag itself and posts
     * requestLayout on the decor view so a new frame is scheduled after the flag flips.
     */
    private fun scheduleSplashTimeout() {
        mainHandler.postDelayed({
            if (!splashReleased) {
                AppEnvironment.infoWithTag(
                        "MainActivity",
                        "splash keep-on-screen timeout -> force release"
                )
                ColdStartTrace.log("splash_timeout")
                splashReleased = true
                val targetView = window?.decorView
                targetView?.post { targetView.requestLayout() }
            }
        }, 5000)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen runs before super.onCreate, the order the splash API requires.
        ColdStartTrace.log("activity_on_create_enter", StartupConfig.getCurrentDecision().describe())
        val splashScreen = installSplashScreen()

        // Below Android 12 (S) the legacy launch theme is applied after the splash is installed
        // and before super.onCreate builds the view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            setTheme(R.style.LegacyLaunchTheme)
        }

        super.onCreate(savedInstanceState)
        ColdStartTrace.log("activity_on_create_after_super")

        // 任务已存在时，终止重复的 LAUNCHER 入口
        if (!isTaskRoot && intent?.let { Intent.ACTION_MAIN == it.action } == true &&
                        intent.hasCategory(Intent.CATEGORY_LAUNCHER)
        ) {
            // Reached only when the activity is not the task root and the intent is MAIN with
            // LAUNCHER; returning here skips the splash condition, the timeout and all intent
            // handling.
            AppEnvironment.infoWithTag("MainActivity", "duplicate LAUNCHER entry while task exists -> finish")
            finish()
            return
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // keep splash visible until splashReleased is set
        splashScreen.setKeepOnScreenCondition { splashReleased.not() }
        // Scheduled after the condition is set, so the timeout flips the same flag the condition
        // reads.
        scheduleSplashTimeout()
        AppEnvironment.infoWithTag("MainActivity", "launch Pixcheese--- onCreate")
        // On cold start a USB intent is only forwarded; unlike onNewIntent, camera initialization
        // is not triggered here.
        handleUsbAttachIntent(intent)

        // Notification handling starts 2500 ms after onCreate; with the retry inside
        // handleNotifyIntent, the second attempt lands about 4500 ms after onCreate.
        lifecycleScope.launch {
            delay(2500)
            handleNotifyIntent()
        }
    }

    /**
     * Bootstrap and camera are released in separate guarded steps; the remaining steps share one
     * try block, so they run in order and stop at the first exception, which is logged.
     */
    override fun onDestroy() {
        detachBootstrapChannel()
        try {
            cameraControl?.release()
        } catch (e: Exception) {
            Log.e("MainActivity", "camera release error: ", e)
        }
        try {
            mainHandler.removeCallbacksAndMessages(null)
            // flutterEngine may already be null, in which case the listener is left as is.
            flutterEngine?.renderer?.removeIsDisplayingFlutterUiListener(uiDisplayedListener)
            super.onDestroy()
            AppEnvironment.infoWithTag("MainActivity", "onDestroy")
            usbAttachChannel = null
            usbDeviceManager?.dispose()
        } catch (e: Exception) {
            Log.e("MainActivity", "init error: ", e)
        }
    }

    /**
     * setIntent must come before handleNotifyIntent because that method reads this.intent, not the
     * parameter; PTP intents skip the USB forwarding and go to the camera instead.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleUsbAttachIntent(intent)
        if (isPtpIntent(intent)) {
            cameraControl?.initializeCamera(intent)
        }
        setIntent(intent)
        handleNotifyIntent()
    }

    override fun onPause() {
        super.onPause()
        AppEnvironment.infoWithTag("MainActivity", "onPause")
    }

    /**
     * Codes are compared in order, so if two of them were equal the earlier branch would win.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == AppCodes.getBaseCode()) {
            val hasPermission =
                    if (grantResults.isNotEmpty()) {
                        // The reply comes from hasImagePermission rather than from grantResults;
                        // an empty array, as on a cancelled request, answers false.
                        systemServicePlugin?.hasImagePermission(this) == true
                    } else {
                        false
                    }
            AppEnvironment.infoWithTag("MainActivity", "onRequestPermissionsResult")
            permissionResult?.success(hasPermission)
            // Cleared after answering, so the same Dart call is not answered twice.
            permissionResult = null
        } else if (requestCode == AppCodes.getCurrentCode()) {
            if (grantResults.isNotEmpty()) {
                // Any single granted permission is enough to notify KeepAliveHelper.
                val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                AppEnvironment.infoWithTag("MainActivity", "onRequestPermissionsResult")
                if (granted) {
                    KeepAliveHelper.getInstance().onPermissionGranted(this)
                }
            }
        } else if (requestCode == PermissionHandler.getRequestCode()) {
            PermissionHandler.onRequestPermissionsResult(this, requestCode, grantResults)
        }
    }

    override fun onStart() {
        AppEnvironment.infoWithTag("MainActivity", "onStart")
        super.onStart()
        cameraControl?.setActive(true)
        KeepAliveHelper.getInstance().onStart()
        // Dart is told the app is resumed as soon as the activity starts.
        flutterEngine?.lifecycleChannel?.appIsResumed()
    }

    override fun onStop() {
        super.onStop()
        AppEnvironment.infoWithTag("MainActivity", "onStop")
        // Pending camera tasks are dropped before the controller is marked inactive.
        cameraControl?.clearPendingCameraTasks()
        cameraControl?.setActive(false)
        KeepAliveHelper.getInstance().onStop()
    }

    /**
     * Overwrites any result still pending; only the latest one is answered.
     */
    fun setPermissionResult(result: MethodChannel.Result) {
        permissionResult = result
    }
}
