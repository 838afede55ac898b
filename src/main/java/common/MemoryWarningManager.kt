package common

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.cyvaza.pixcheese.CheeseApplication
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Passes the system's low-memory signals (onLowMemory, and onTrimMemory at
 * TRIM_MEMORY_RUNNING_CRITICAL or at TRIM_MEMORY_MODERATE and above; UI_HIDDEN and BACKGROUND
 * only tell that the app left the screen) to the registered callbacks. It listens to the
 * application from the first registration on.
 */
object MemoryWarningManager {
    private val callbacks = CopyOnWriteArraySet<MemoryWarningCallback>()
    private var listening = false

    private val systemCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                dispatch()
            }
        }

        override fun onLowMemory() {
            dispatch()
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
        }
    }

    @JvmStatic
    @Synchronized
    fun register(callback: MemoryWarningCallback) {
        callbacks.add(callback)
        if (!listening) {
            val application = CheeseApplication.instance ?: return
            application.registerComponentCallbacks(systemCallbacks)
            listening = true
        }
    }

    @JvmStatic
    fun unregister(callback: MemoryWarningCallback) {
        callbacks.remove(callback)
    }

    private fun dispatch() {
        callbacks.forEach { it.onLowMemory() }
    }
}
