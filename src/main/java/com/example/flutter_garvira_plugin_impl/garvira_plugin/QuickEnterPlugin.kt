/*
 * Adds an inner GarviRa kit whose click opens TSWebDoorFragment through startUniversalActivity,
 * using the clicked activity as the host; no setup runs at app start.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin

import android.app.Activity
import android.content.Context
import com.didichuxing.doraemonkit.kit.AbstractKit
import com.didichuxing.doraemonkit.kit.webdoor.TSWebDoorFragment
import com.example.flutter_garvira_plugin_impl.R

/**
 * 快捷入口工具入口
 * 使用 TSWebDoorFragment 打开快捷入口页面。
 */
class QuickEnterPlugin : AbstractKit() {

    override val icon: Int get() = R.mipmap.ic_launcher

    override val name: Int get() = R.string.app_quick_enter

    override val isInnerKit: Boolean get() = true

    override fun onAppInit(context: Context?) {
    }

    override fun onClickWithReturn(activity: Activity): Boolean {
        startUniversalActivity(TSWebDoorFragment::class.java, activity, null, true)
        // The click is always reported as handled.
        return true
    }
}
