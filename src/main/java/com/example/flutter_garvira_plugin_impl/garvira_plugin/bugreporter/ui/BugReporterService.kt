/*
 * Starts the bug reporter flow only once the JIRA configuration is complete. present checks the
 * configuration first, then starts BugReporterActivity with the screenshot, extra info and
 * action-record log data. When the configuration is incomplete and the context is an Activity, a
 * dialog offers to open JIRAConfigActivity instead. The only state is an optional log provider
 * shared through this object.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap

import androidx.appcompat.app.AlertDialog

import com.example.flutter_garvira_plugin_impl.R
import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.JIRAConfigManager

object BugReporterService {

    /**
     * Optional log provider.
     */
    var logProvider: BugReporterLogProvider? = null

    fun isConfigured(context: Context): Boolean {
        return JIRAConfigManager.getInstance(context).isConfigured
    }

    /**
     * Returns whether the flow may go on; an unconfigured non-Activity context just gets false
     * with no prompt, since the dialog needs an Activity.
     */
    fun ensureConfiguredBeforeFlow(context: Context): Boolean {
        if (isConfigured(context)) return true
        if (context is Activity) {
            showConfigDialog(context)
        }
        return false
    }

    fun present(
        context: Context,
        screenshot: Bitmap? = null,
        extraInfo: String? = null,
        actionRecordLogName: String? = null,
        actionRecordLogPath: String? = null,
        actionRecordLogContent: String? = null,
        actionRecordExtraAttachments: List<*>? = null
    ) {
        if (!ensureConfiguredBeforeFlow(context)) return
        BugReporterActivity.start(
            context,
            screenshot,
            extraInfo,
            actionRecordLogName,
            actionRecordLogPath,
            actionRecordLogContent,
            actionRecordExtraAttachments
        )
    }

    fun presentConfig(context: Context) {
        JIRAConfigActivity.start(context)
    }

    /**
     * The negative button only closes the dialog, and the positive button opens the config screen.
     * The caller has already returned false, so the report screen is not opened afterwards.
     */
    private fun showConfigDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.jira_prompt_title)
            .setMessage(R.string.jira_prompt_configure)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.jira_configure_now) { _, _ ->
                JIRAConfigActivity.start(activity)
            }
            .show()
    }
}
