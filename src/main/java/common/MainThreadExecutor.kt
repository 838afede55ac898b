/*
 * Queues Runnables onto the main looper through one Handler; execute simply calls post, so
 * Executor users and direct callers share one queue and its posting order.
 */
package common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs work on the main thread.
 */
class MainThreadExecutor private constructor() : Executor {
    private val handler = Handler(Looper.getMainLooper())

    fun post(block: Runnable) {
        handler.post(block)
    }

    override fun execute(command: Runnable) {
        post(command)
    }

    companion object {
        @JvmStatic
        val instance: MainThreadExecutor by lazy { MainThreadExecutor() }
    }
}
