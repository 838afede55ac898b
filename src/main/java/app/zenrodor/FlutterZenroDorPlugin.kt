/*
 * Connects a push client to Dart. Method calls initialize the client, fetch a register id, report
 * or request notification permission, and return the last launch click. Push events arrive through
 * a receiver and go out on the event stream. Attaching to the engine creates both channels, and
 * attaching to an activity supplies the Activity the Android 13 permission prompt needs. The
 * permission reply comes back through onRequestPermissionsResult to a single stored Result. Events
 * are posted to the main looper before reaching the sink. Clicks stored before Dart listens are
 * replayed when the stream opens.
 */
package app.zenrodor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import mixpushcore.ZenroDorClickStore
import mixpushcore.ZenroDorClient
import mixpushcore.ZenroDorRegisterCallback
import mixpushcore.ZenroDorRegisterResult

/**
 * Flutter plugin for zenrodor. Method calls go in on one channel; push events come out on an event
 * stream.
 */
class FlutterZenroDorPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener,StreamHandler {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var appContext: Context

    /**
     * Push events and register results are posted through this handler so they reach Flutter on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until Dart listens and again after it cancels. Events sent while it is null are
     * dropped.
     */
    private var eventSink: EventSink? = null
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var pushListener: ZenroDorEventReceiver? = null
    /**
     * Guards initialize so the receiver is registered and initPush is called once per plugin
     * instance.
     */
    private var initialized = false

    /**
     * Holds the Result of the one permission request in flight. A second request while it is set
     * gets false at once.
     */
    private var pendingResult: Result? = null
    // Request code used for the notification permission prompt
    private val requestCode = 0x4d49

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "flutter_mix_push/methods")
        eventChannel = EventChannel(binding.binaryMessenger, "flutter_mix_push/events")
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    /**
     * Registers for permission results so the prompt started in requestNotificationPermission can
     * be answered.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
    }

    /**
     * Replays each pending click as a notificationClicked event, so taps made before Dart listened
     * still reach it.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        eventSink = events
        val pendingMessages = ZenroDorClickStore.pendingClickMessages()
        for (msg in pendingMessages) {
            events?.success(ZenroDorEventMapper.INSTANCE.buildMessageEvent("notificationClicked", msg))
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * The sink is read only when the posted block runs, so an event posted just before onCancel is
     * dropped.
     */
    private fun sendEvent(map: Map<String, Any?>) {
        mainHandler.post { eventSink?.success(map) }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> initialize(call, result)
            "getLaunchClickMessage" -> getLaunchClickMessage(result)
            "areNotificationsEnabled" -> result.success(NotificationManagerCompat.from(appContext).areNotificationsEnabled())
            "getRegisterId" -> getRegisterId(call, result)
            "requestNotificationPermission" -> requestNotificationPermission(result)
            else -> result.notImplemented()
        }
    }

    private fun initialize(call: MethodCall, result: Result) {
        if (initialized) {
            result.success(null)
            return
        }
        // Falls back to platform "mi" and debug off when these arguments are absent.
        val defaultAndroidPlatform = (call.argument<String>("defaultAndroidPlatform") ?: "mi")
        val debug = call.argument<Boolean>("debug") ?: false
        ZenroDorClient.debug = debug

        val listener = ZenroDorEventReceiver { sendEvent(it) }
        pushListener = listener
        ZenroDorClient.getInstance().addReceiver(listener)
        ZenroDorClient.getInstance().setReceiver(listener)
        ZenroDorClient.getInstance().initPush(appContext, defaultAndroidPlatform)

        initialized = true
        // Comparing to true accepts only a real Boolean true. A missing or non-boolean value skips
        // the automatic prompt.
        val autoRequest = call.argument<Any>("autoRequestPermission") == true
        if (autoRequest) {
            // NoOpResult discards the outcome, but it still occupies pendingResult. An explicit
            // request from Dart before that reply returns therefore gets false.
            requestNotificationPermission(NoOpResult.sharedInstance)
        }

        result.success(null)
    }

    private fun getLaunchClickMessage(result: Result) {
        val pending = ZenroDorClickStore.pendingClickMessages()
        if (pending.isEmpty()) {
            result.success(null)
        } else {
            // When several clicks are pending, only the last one is returned.
            result.success(ZenroDorEventMapper.INSTANCE.buildMessageMap(pending.last()))
        }
    }

    private fun getRegisterId(call: MethodCall, result: Result) {
        val passThrough = call.argument<Boolean>("passThrough") ?: false
        ZenroDorClient.getInstance().register(appContext, object : ZenroDorRegisterCallback {
            override fun onResult(registerResult: ZenroDorRegisterResult?) {
                // The callback may come later, so the reply is posted to the main thread. A null
                // register result is answered with null.
                mainHandler.post {
                    if (registerResult == null) {
                        result.success(null)
                        return@post
                    }
                    result.success(ZenroDorEventMapper.INSTANCE.buildPlatformMap(registerResult))
                }
            }
        }, passThrough)
    }

    /**
     * Resolution order: a request already pending gives false. Below Android 13 the current
     * enabled state is returned. No activity gives false, and already enabled gives true.
     * Otherwise the system prompt is shown and the answer arrives in onRequestPermissionsResult.
     */
    private fun requestNotificationPermission(result: Result) {
        if (pendingResult != null) {
            result.success(false)
            return
        }
        val activity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val enabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled()
            result.success(enabled)
            return
        }
        if (activity == null) {
            result.success(false)
            return
        }
        val enabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        if (enabled) {
            result.success(true)
            return
        }
        pendingResult = result
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            requestCode
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Returns false for other request codes so other listeners on the activity can handle
        // them.
        if (requestCode != this.requestCode) return false
        // Only the first grant result is checked because one permission is requested. An empty
        // array, as from a cancelled prompt, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        pendingResult?.success(granted)
        pendingResult = null
        return true
    }

    /**
     * A Result that ignores every reply. It is used when the plugin starts the permission request
     * itself and nothing waits for the answer.
     */
    private class NoOpResult : Result {
        companion object {
            val sharedInstance = NoOpResult()
        }
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}
