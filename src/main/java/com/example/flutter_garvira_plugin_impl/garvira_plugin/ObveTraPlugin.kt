package com.example.flutter_garvira_plugin_impl.garvira_plugin

import android.app.Activity
import android.content.Context
import com.didichuxing.doraemonkit.kit.AbstractKit
import com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl
import com.example.flutter_garvira_plugin_impl.R

/**
 * 设备迁移工具入口
 * 作为 GarviRa 内置工具项接入。
 */
class ObveTraPlugin : AbstractKit() {

    override val icon: Int get() = R.mipmap.ic_launcher

    override val name: Int get() = R.string.device_transfer

    /**
     * Marked as an inner kit, unlike BugReporterPlugin and ScreenSimulatorPlugin.
     */
    override val isInnerKit: Boolean get() = true

    override fun onAppInit(context: Context?) {
    }

    override fun onClickWithReturn(activity: Activity): Boolean {
        // Opening is left to FlutterGarviraPluginImpl, and the clicked activity is not passed on.
        FlutterGarviraPluginImpl.openObveTra()
        return true
    }
}
