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

    override fun getIcon(): Int = R.mipmap.ic_launcher

    override fun getName(): Int = R.string.garvira_screen_simulator

    override fun isInnerKit(): Boolean = false

    override fun onAppInit(context: Context?) {}

    override fun onClickWithReturn(activity: Activity): Boolean {
        // Starts its own activity directly instead of opening a GarviRa fragment through
        // startUniversalActivity.
        ScreenSimulatorActivity.start(activity)
        return true
    }
}
