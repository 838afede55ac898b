package keepalive

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.config.AppCodes
import com.cyvaza.pixcheese.core_business.service.KeepAliveService
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Starts and stops KeepAliveService (a foreground media-playback service) and tells the callbacks
 * it registers when the app goes to the background (MainActivity.onStop) or comes back
 * (MainActivity.onStart).
 */
class KeepAliveHelper private constructor() {

    private val callbacks = CopyOnWriteArraySet<KeepAliveCallback>()

    /**
     * Set by start and by the service's register, cleared by stop and stopAll.
     */
    @Volatile
    private var running = false

    /**
     * False until MainActivity.onStart, so a service the system restarts without any UI starts
     * its keep-alive work at once.
     */
    @Volatile
    private var inForeground = false

    private var appContext: Context? = null

    fun isRunning(context: Context): Boolean = running

    fun isKeepAlive(context: Context): Boolean = isRunning(context)

    /**
     * Starts the service. From API 33 its notification needs POST_NOTIFICATIONS, which is asked
     * for under AppCodes.getCurrentCode() when missing; the service runs either way.
     */
    fun start(activity: Activity) {
        appContext = activity.applicationContext
        val icon = activity.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_media_play
        val intent = Intent(activity, KeepAliveService::class.java)
            .putExtra(KeepAliveService.ICON_EXTRA_KEY, icon)
        ContextCompat.startForegroundService(activity, intent)
        running = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), AppCodes.getCurrentCode())
        }
    }

    /**
     * A permission asked for under AppCodes.getCurrentCode() was granted: the service starts if it
     * is not running yet.
     */
    fun onPermissionGranted(activity: Activity) {
        if (!running) {
            start(activity)
        }
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, KeepAliveService::class.java))
        callbacks.clear()
        running = false
    }

    fun stopAll() {
        appContext?.let { it.stopService(Intent(it, KeepAliveService::class.java)) }
        callbacks.clear()
        running = false
    }

    /**
     * Called by the running service. If the app is already in the background, the callback's
     * keep-alive work starts now.
     */
    fun register(callback: KeepAliveCallback) {
        running = true
        if (callbacks.add(callback) && !inForeground) {
            callback.onResume()
        }
    }

    fun onStart() {
        inForeground = true
        callbacks.forEach { it.onPause() }
    }

    fun onStop() {
        inForeground = false
        callbacks.forEach { it.onResume() }
    }

    companion object {
        private val instance = KeepAliveHelper()

        @JvmStatic
        fun getInstance(): KeepAliveHelper = instance
    }
}
