/*
 * Adds an inner GarviRa kit whose click opens SandboxViewerFragment through startUniversalActivity
 * on the clicked activity. App init does nothing, and each click is reported as handled.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin

import android.app.Activity
import android.content.Context
import com.didichuxing.doraemonkit.kit.AbstractKit
import com.didichuxing.doraemonkit.kit.sandboxviewer.SandboxViewerFragment
import com.example.flutter_garvira_plugin_impl.R

/**
 * 沙盒浏览与测试工具入口
 * 使用 GarviRa 官方 Fragment 打开 Android 沙盒浏览器。
 */
class SandboxViewerPlugin : AbstractKit() {

    override val icon: Int get() = R.mipmap.ic_launcher

    override val name: Int get() = R.string.sandbox_viewer

    /**
     * This kit is marked as inner, unlike the Bug Reporter and Screen Simulator entries, which
     * return false here.
     */
    override val isInnerKit: Boolean get() = true

    override fun onAppInit(context: Context?) {
    }

    override fun onClickWithReturn(activity: Activity): Boolean {
        startUniversalActivity(SandboxViewerFragment::class.java, activity, null, true)
        return true
    }
}
