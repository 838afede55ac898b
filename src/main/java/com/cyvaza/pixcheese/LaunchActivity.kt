/*
 * Shows the launch screen, waits half a second on a main-thread coroutine, then starts
 * MainActivity and finishes itself, or finishes at once if it is not the task root.
 */
package com.cyvaza.pixcheese

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import splash.SplashInstaller
import kotlin.coroutines.CoroutineContext

class LaunchActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Backs coroutineContext, so launch runs on the main dispatcher and the cancel in onDestroy
     * stops it.
     */
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        SplashInstaller.install(this)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Before Android 12 the theme is set ahead of super.onCreate so the window is created
            // with it.
            setTheme(R.style.LaunchTheme)
        }
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setContentView(R.layout.activity_launch)
        }
        // 不是任务栈根 Activity 时直接结束
        if (!isTaskRoot) {
            finish()
            return
        }
        launch {
            delay(500)
            startActivity(Intent(this@LaunchActivity, MainActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending delay, so MainActivity is not started after destruction.
        cancel()
    }
}
