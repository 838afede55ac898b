/*
 * Builds the plain-text device block written into bug descriptions, one labelled line each: maker
 * and model, Android release and API level, screen pixels and dpi, default locale, package name
 * and app version.
 */
package com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model

import android.content.Context
import android.os.Build
import java.util.Locale

/** Device and app facts written into every bug description. */
object DeviceInfo {

    fun collect(context: Context): String {
        val metrics = context.resources.displayMetrics
        // If the package lookup throws, the version shows as an empty name and 0.
        val (versionName, versionCode) = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28; older releases widen the int versionCode
            // instead.
            @Suppress("DEPRECATION")
            (info.versionName.orEmpty()) to (if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong())
        } catch (e: Exception) {
            "" to 0L
        }
        return buildString {
            appendLine("设备型号: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("系统版本: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("屏幕: ${metrics.widthPixels}x${metrics.heightPixels} @${metrics.densityDpi}dpi")
            appendLine("语言: ${Locale.getDefault()}")
            appendLine("应用: ${context.packageName}")
            // Uses append rather than appendLine, so the block ends without a trailing newline.
            append("版本: $versionName ($versionCode)")
        }
    }
}
