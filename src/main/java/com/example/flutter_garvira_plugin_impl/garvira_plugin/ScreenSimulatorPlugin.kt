/*
 * Adds a non-inner GarviRa kit whose click hands the clicked activity to
 * ScreenSimulatorActivity.start and reports the click as handled; nothing runs at app init.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin

import android.app.Activity
import android.content.Context
import com.didichuxing.doraemonkit.kit.AbstractKit
import com.example.flutter_garvira_plugin_impl.R
import com.example.flutter_garvira_plugin_impl.garvira_plugin.screensimulator.ScreenSimulatorActivity

/**
 * 屏幕模拟器工具入口
 */
class ScreenSimulatorPlugin : AbstractKit() {

    override val icon: Int get() = R.mipmap.ic_launcher

    override val name: Int get() = R.string.garvira_screen_simulator

    /**
     * It is reported as not an inner kit, matching BugReporterPlugin.
     */
    override val isInnerKit: Boolean get() = false

    override fun onAppInit(context: Context?) {}

    override fun onClickWithReturn(activity: Activity): Boolean {
        // Starts its own activity directly instead of opening a GarviRa fragment through
        // startUniversalActivity.
        ScreenSimulatorActivity.start(activity)
        // True is returned once start has been called.
        return true
    }
}
