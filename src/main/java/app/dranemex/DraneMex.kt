/*
 * Connects a Flutter method channel and event channel to Android screenshot detection and
 * FLAG_SECURE screen protection. Method calls set protectionEnabled, which updateSecureFlag
 * applies to the bound activity's window. Other calls start or stop listening, and startObservers
 * picks exactly one detector: the API 34 screen-capture callback, else a MediaStore content
 * observer when media read permission is granted, else a directory observer. Every detector
 * funnels into dispatchScreenshotEvent, which drops events while the activity is hidden or
 * repeated within 1.5 s, then posts JSON to the event sink on the main thread. Attach, detach and
 * lifecycle callbacks keep activityVisible and the secure flag in step, and restart observers on
 * reattach while listening is on.
 */
package app.dranemex

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import app.telrarel.ScreenshotCompat
import app.telrarel.ScreenshotDirectoryObserver
import app.telrarel.ScreenshotEventPayload
import app.telrarel.ShotEventContentObserver
import app.telrarel.ShotResponse
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class DraneMex : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var methodChannel: MethodChannel

    private var eventChannel: EventChannel? = null

    /**
     * Set by onListen and cleared by onCancel or teardown; while null, posted events are dropped
     * by the safe call in dispatchScreenshotEvent.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Main-looper handler that delivers events; created lazily, and its pending posts are removed
     * when the stream is cancelled or the engine detaches.
     */
    private var mainHandler: Handler? = null

    private var context: Context? = null

    private var activityBinding: ActivityPluginBinding? = null

    private var application: Application? = null

    /**
     * Its looper backs the media observer's Handler; it is created by ensureObserverThread and
     * quit only by stopListening.
     */
    private var observerThread: HandlerThread? = null

    private var mediaObserver: ShotEventContentObserver? = null

    private var privacyMaskObserver: ScreenshotDirectoryObserver? = null

    /**
     * Stays true across activity detachment, so onAttachedToActivity can restart detection after a
     * configuration change.
     */
    private var listening = false

    private var protectionEnabled = false

    /**
     * Gate for dispatch: true on attach and on start or resume of the bound activity, false on its
     * stop, destroy or detach.
     */
    private var activityVisible = false

    /**
     * Lets unregisterScreenCaptureCallback act only after a registration actually succeeded.
     */
    private var screenCaptureRegistered = false

    /**
     * Created once per instance and null below API 34, so the callback type is only instantiated
     * where the platform has it; the payload carries timestamp 0 and empty path, URI and name.
     */
    private val screenCaptureCallback: Activity.ScreenCaptureCallback? =
        if (Build.VERSION.SDK_INT >= 34) {
            Activity.ScreenCaptureCallback {
                dispatchScreenshotEvent(
                    ScreenshotEventPayload(
                        0L, "", "", "", "android14_screen_capture_callback",
                        "high", 15, null,
                    ),
                )
            }
        } else {
            null
        }

    /**
     * 上一次事件的去重键
     */
    private var lastPayloadKey: String = ""

    /**
     * Timestamp of the last event that passed deduplication, paired with lastPayloadKey.
     */
    private var lastPayloadTime = 0L

    /**
     * Registered on the whole Application, so each handler first ignores activities other than the
     * bound one.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            if (activity != activityBinding?.activity) return
            activityVisible = true
            // Re-apply FLAG_SECURE on next foreground.
            updateSecureFlag()
        }

        // Repeats the start work so visibility and the flag are reasserted after a pause that had
        // no stop.
        override fun onActivityResumed(activity: Activity) {
            if (activity != activityBinding?.activity) return
            activityVisible = true
            updateSecureFlag()
        }

        override fun onActivityPaused(activity: Activity) {
        }

        // Marking the activity hidden stops screenshots detected in the background from being
        // reported.
        override fun onActivityStopped(activity: Activity) {
            if (activity != activityBinding?.activity) return
            activityVisible = false
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity != activityBinding?.activity) return
            activityVisible = false
        }
    }

    /**
     * Keeps only the application context; activity-dependent work waits for onAttachedToActivity.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME)
        eventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                if (mainHandler == null) {
                    mainHandler = Handler(Looper.getMainLooper())
                }
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                mainHandler?.removeCallbacksAndMessages(null)
                mainHandler = null
            }
        })
    }

    /**
     * Also runs on reattach after a configuration change; detach unregisters the lifecycle
     * callbacks, so registering again here does not duplicate them. Protection is reapplied to the
     * new window.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        application = binding.activity.application
        application?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        activityVisible = true
        updateSecureFlag()
        if (listening) {
            startObservers()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Stops observers but leaves listening set, so the reattach restarts them.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        detachFromActivity()
    }

    override fun onDetachedFromActivity() {
        detachFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        teardown()
        methodChannel.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        context = null
    }

    /**
     * Each branch replies with a JSON string from ShotResponse, and status branches add
     * protectionEnabled and isShotEnable as "1" or "0".
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "registerScreenshotCallback",
            "startScreenshotListening",
            -> {
                startListening()
                result.success(ShotResponse.companion.actionSuccess("startScreenshotListening").toJson())
            }

            "unregisterScreenshotCallback",
            "stopScreenshotListening" -> {
                stopListening()
                result.success(ShotResponse.companion.actionSuccess("stopScreenshotListening").toJson())
            }

            "setProtectionEnabled" -> {
                // A missing argument turns protection off, whereas setIosFlutterViewSecure below
                // defaults to on.
                protectionEnabled = call.argument<Boolean>("enabled") ?: false
                updateSecureFlag()
                result.success(buildStatusEvent("setProtectionEnabled").toJson())
            }

            "secureSystemScreenShot" -> {
                protectionEnabled = true
                updateSecureFlag()
                result.success(buildStatusEvent("secureSystemScreenShot").toJson())
            }

            "setIosFlutterViewSecure" -> {
                protectionEnabled = call.argument<Boolean>("isToSecure") ?: true
                updateSecureFlag()
                result.success(buildStatusEvent("setIosFlutterViewSecure").toJson())
            }

            "freeSystemScreenShot" -> {
                protectionEnabled = false
                updateSecureFlag()
                result.success(buildStatusEvent("freeSystemScreenShot").toJson())
            }

            "saveImageToGallery" -> {
                val bytes = call.argument<ByteArray>("imageBytes")
                // Missing bytes still answer success, with an empty savedUri rather than an error.
                if (bytes == null) {
                    result.success(ShotResponse.companion.actionSuccess("saveImageToGallery").addParam("savedUri", "").toJson())
                    return
                }
                result.success(saveImageToGallery(bytes).toJson())
            }

            "setPrivacyMaskImage",
            "setIosShotViewImage",
            -> {
                // Both names are acknowledged without changing any state.
                result.success(ShotResponse.companion.actionSuccess("setPrivacyMaskImage").toJson())
            }

            "dispose" -> {
                // Only stops listening; the protection flag and both channels are left as they
                // are.
                stopListening()
                result.success(ShotResponse.companion.actionSuccess("dispose").toJson())
            }

            "isEnableSystemScreenShot" -> {
                result.success(buildStatusEvent("isEnableSystemScreenShot").toJson())
            }
            "isProtectionEnabled" -> {
                result.success(buildStatusEvent("isProtectionEnabled").toJson())
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Visibility is passed as a lambda, so the observer reads the current value at each event.
     */
    private fun startPrivacyMaskObserver() {
        val observer = privacyMaskObserver ?: ScreenshotDirectoryObserver(
            { activityVisible },
            ::dispatchScreenshotEvent,
        ).also {
            privacyMaskObserver = it
        }
        observer.startObservers()
    }

    /**
     * Returns silently without a context or observer thread; otherwise the content observer
     * delivers on the background thread's looper.
     */
    private fun startMediaObserver() {
        val ctx = context ?: return
        val thread = observerThread ?: return
        val looper = thread.looper ?: return
        val handler = Handler(looper)
        val observer = mediaObserver ?: ShotEventContentObserver(
            ctx,
            handler,
            ::hasMediaReadPermission,
            { activityVisible },
            ::dispatchScreenshotEvent,
        ).also {
            mediaObserver = it
        }
        observer.register()
    }

    /**
     * Repeated start requests while listening do not restart the observers.
     */
    private fun startListening() {
        if (listening) return
        listening = true
        startObservers()
    }

    /**
     * Unlike detachFromActivity, this also quits the observer thread.
     */
    private fun stopListening() {
        listening = false
        stopAllObservers()
        quitObserverThread()
    }

    /**
     * Stops everything first so only one detector runs. Example: API 33 with READ_MEDIA_IMAGES
     * granted uses the media observer; API 33 without it uses the directory observer; API 34 with
     * no bound activity fails registration and also falls to the directory observer.
     */
    private fun startObservers() {
        stopAllObservers()
        ensureObserverThread()
        if (registerScreenCaptureCallback()) {
            return
        }
        if (shouldUseMediaObserver()) {
            startMediaObserver()
        } else {
            startPrivacyMaskObserver()
        }
    }

    /**
     * On API 34 and up the media observer is never chosen, even if callback registration failed.
     */
    private fun shouldUseMediaObserver(): Boolean {
        if (Build.VERSION.SDK_INT >= 34) return false
        return hasMediaReadPermission()
    }

    private fun stopAllObservers() {
        unregisterScreenCaptureCallback()
        stopMediaObserver()
        stopPrivacyMaskObserver()
    }

    private fun stopPrivacyMaskObserver() {
        privacyMaskObserver?.stopObservers()
        privacyMaskObserver = null
    }

    private fun stopMediaObserver() {
        mediaObserver?.unregister()
        mediaObserver = null
    }

    /**
     * quitSafely lets already queued messages run before the looper stops.
     */
    private fun quitObserverThread() {
        observerThread?.quitSafely()
        observerThread = null
    }

    /**
     * Returns true only after a successful registration; failures are logged and return false so
     * startObservers falls back.
     */
    private fun registerScreenCaptureCallback(): Boolean {
        if (Build.VERSION.SDK_INT < 34) return false
        val activity = activityBinding?.activity ?: return false
        val callback = screenCaptureCallback ?: return false
        return try {
            activity.registerScreenCaptureCallback(
                ContextCompat.getMainExecutor(activity),
                callback,
            )
            screenCaptureRegistered = true
            true
        } catch (e: SecurityException) {
            Log.w(LOG_TAG, "registerScreenCaptureCallback failed: ${e.message}")
            false
        } catch (e: Throwable) {
            Log.w(LOG_TAG, "registerScreenCaptureCallback unexpected failure: ${e.message}")
            false
        }
    }

    /**
     * Below API 34 only the flag is reset; with no bound activity it returns and leaves the flag
     * set; exceptions are ignored so the flag still clears.
     */
    private fun unregisterScreenCaptureCallback() {
        if (!screenCaptureRegistered) return
        if (Build.VERSION.SDK_INT < 34) {
            screenCaptureRegistered = false
            return
        }
        val activity = activityBinding?.activity ?: return
        val callback = screenCaptureCallback ?: return
        try {
            activity.unregisterScreenCaptureCallback(callback)
        } catch (e: Throwable) {
        }
        screenCaptureRegistered = false
    }

    /**
     * A live thread is reused; a missing or dead one is replaced by a newly started thread.
     */
    private fun ensureObserverThread() {
        val thread = observerThread
        if (thread != null && thread.isAlive) return
        val newThread = HandlerThread("shot_plugin_observer").also { it.start() }
        observerThread = newThread
    }

    private fun detachFromActivity() {
        stopAllObservers()
        application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        application = null
        activityBinding = null
        activityVisible = false
    }

    private fun teardown() {
        stopListening()
        application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        application = null
        activityBinding = null
        activityVisible = false
        eventSink = null
        mainHandler?.removeCallbacksAndMessages(null)
        mainHandler = null
    }

    /**
     * No-op without a bound activity; attach and the lifecycle callbacks reapply it later.
     */
    private fun updateSecureFlag() {
        val activity = activityBinding?.activity ?: return
        if (protectionEnabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Whether the app may read images from MediaStore.
     */
    private fun hasMediaReadPermission(): Boolean {
        val ctx = context ?: return false
        // API 33 and up checks READ_MEDIA_IMAGES, older versions READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(
            ctx,
            permission,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * An event is a duplicate when its resolved key matches the last accepted key within 1500 ms
     * inclusive, and only accepted events move the reference. Example: accepted at 10000, same key
     * at 11200 gives 1200, a duplicate; at 11600 the gap is still measured from 10000, so 1600 is
     * accepted.
     */
    private fun isDuplicateEvent(payload: ScreenshotEventPayload): Boolean {
        val key = ScreenshotCompat.INSTANCE.resolveName(
            payload.filePath,
            payload.mediaUri,
            payload.displayName,
            payload.source,
        )
        val isDuplicate = key == lastPayloadKey &&
            (payload.timestampMs - lastPayloadTime) <= DEDUP_WINDOW_MILLIS
        if (!isDuplicate) {
            lastPayloadKey = key
            lastPayloadTime = payload.timestampMs
        }
        return isDuplicate
    }

    private fun dispatchScreenshotEvent(payload: ScreenshotEventPayload) {
        // Visibility is checked before deduplication, so events dropped while hidden leave the
        // dedup state untouched.
        if (!activityVisible) return
        if (isDuplicateEvent(payload)) return
        val response = ShotResponse.companion.actionSuccess("action_screen_shot")
            .addParam("shot_path", payload.filePath)
            .addParam("shot_media_uri", payload.mediaUri)
            .addParam("timestamp", payload.timestampMs.toString())
            .addParam("detectionSource", payload.source)
            .addParam("detectionConfidence", payload.confidence)
            .addParam("displayName", payload.displayName)
        // Recreated if onCancel cleared it; the sink is then null, so the post delivers nothing.
        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }
        // Flutter's EventSink must be used on the platform thread, so detector threads hand the
        // response over through the main looper.
        mainHandler?.post {
            runCatching {
                eventSink?.success(response.toJson())
            }.onFailure { e ->
                Log.w(LOG_TAG, "dispatch screenshot event failed: ${e.message}")
            }
        }
    }

    /**
     * Save image bytes to MediaStore gallery (Pictures/DraneMex). The response carries the saved URI, or an empty one.
     */
    private fun saveImageToGallery(imageBytes: ByteArray): ShotResponse {
        // Every path returns a success response; a failure shows only as an empty savedUri.
        val ctx = context ?: return ShotResponse.companion.actionSuccess("saveImageToGallery").addParam("savedUri", "")
        return try {
            val resolver = ctx.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "shot_plugin_${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // From Android Q the row is inserted pending under Pictures/DraneMex and published
                // after the write by setting IS_PENDING to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "DraneMex")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues) ?: return ShotResponse.companion.actionSuccess("saveImageToGallery").addParam("savedUri", "")
            // If no stream opens, nothing is written but the URI is still reported.
            resolver.openOutputStream(uri)?.use { it.write(imageBytes) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)
            }
            ShotResponse.companion.actionSuccess("saveImageToGallery").addParam("savedUri", uri.toString())
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "saveImageToGallery failed", e)
            ShotResponse.companion.actionSuccess("saveImageToGallery").addParam("savedUri", "")
        }
    }

    /**
     * isShotEnable is always the inverse of protectionEnabled.
     */
    private fun buildStatusEvent(action: String): ShotResponse = ShotResponse.companion.actionSuccess(action)
        .addParam("protectionEnabled", if (protectionEnabled) "1" else "0")
        .addParam("isShotEnable", if (!protectionEnabled) "1" else "0")

    private companion object {
        private const val CHANNEL_NAME = "shot_plugin_method_channel"
        private const val EVENT_CHANNEL_NAME = "shot_plugin_event_channel"
        private const val DEDUP_WINDOW_MILLIS = 1500L
        private const val LOG_TAG = "DraneMex"
    }
}
