/*
 * Registers a non-inner GarviRa kit that, when clicked, first checks the Bug Reporter
 * configuration and then asks FlutterGarviraPluginImpl to toggle action recording. The returned
 * map is handled on the UI thread and drives the outcome. A "message" is shown as a toast, and a
 * "bugReportPayload" opens the reporter with the recording details. Otherwise the plain reporter
 * opens unless recording is disabled or still running.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.didichuxing.doraemonkit.kit.AbstractKit
import com.example.flutter_garvira_plugin_impl.FlutterGarviraPluginImpl
import com.example.flutter_garvira_plugin_impl.R
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui.BugReporterService
import java.lang.ref.WeakReference

/**
 * Bug Reporter 工具入口
 * 使用 AbstractKit 向 GarviRa 宿主暴露一个可点击创建的 Bug Reporter UI。
 */
class BugReporterPlugin : AbstractKit() {

    override val icon: Int get() = R.mipmap.ic_launcher

    override val name: Int get() = R.string.garvira_bug_reporter

    override val isInnerKit: Boolean get() = false

    override fun onAppInit(context: Context?) {
    }

    override fun onClickWithReturn(activity: Activity): Boolean {
        // If the configuration is not ready, the flow stops here, yet the click is still reported
        // as handled.
        if (!BugReporterService.ensureConfiguredBeforeFlow(activity)) {
            return true
        }
        // A weak reference keeps the asynchronous callback from holding the activity alive after
        // it is closed.
        val weakActivity = WeakReference(activity)
        FlutterGarviraPluginImpl.toggleActionRecord { result ->
            val currentActivity = weakActivity.get() ?: return@toggleActionRecord
            if (currentActivity.isFinishing || currentActivity.isDestroyed) {
                return@toggleActionRecord
            }
            // Liveness is checked again inside the UI-thread block because the activity may finish
            // between posting and running.
            currentActivity.runOnUiThread {
                val uiActivity = weakActivity.get() ?: return@runOnUiThread
                if (uiActivity.isFinishing || uiActivity.isDestroyed) {
                    return@runOnUiThread
                }
                val message = result["message"] as? String
                if (!message.isNullOrBlank()) {
                    Toast.makeText(uiActivity, message, Toast.LENGTH_SHORT).show()
                }
                val bugReportPayload = result["bugReportPayload"] as? Map<*, *>
                if (bugReportPayload != null) {
                    BugReporterService.present(
                        context = uiActivity,
                        extraInfo = bugReportPayload["extraInfo"] as? String,
                        actionRecordLogName = bugReportPayload["actionRecordLogName"] as? String,
                        actionRecordLogPath = bugReportPayload["actionRecordLogPath"] as? String,
                        actionRecordLogContent = bugReportPayload["actionRecordLogContent"] as? String,
                        actionRecordExtraAttachments =
                            bugReportPayload["actionRecordExtraAttachments"] as? List<*>
                    )
                } else if (result["enabled"] != false && result["recording"] != true) {
                    // This branch is reached only when no payload came back, "enabled" is not
                    // false and "recording" is not true; a missing key passes both checks, so an
                    // empty map opens the reporter.
                    BugReporterService.present(uiActivity)
                }
            }
        }
        return true
    }
}
