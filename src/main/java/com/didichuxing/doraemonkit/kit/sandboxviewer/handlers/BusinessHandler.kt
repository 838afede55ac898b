/*
 * Builds JSON descriptions of the host app, the device and the incoming request, and returns them
 * as NanoHTTPD OK responses typed application/json. Each handle method calls its matching builder,
 * turns the result into a string and passes it to newJsonResponse. List payloads are arrays of
 * {title, value} objects made by addInfo. A process-wide list of custom title/value pairs lives in
 * the companion, is shared by every instance, can be replaced, cleared or added to from any
 * thread, and is appended to the self-info array.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import fi.iki.elonen.NanoHTTPD
import java.util.Collections
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Business-related configuration and information handlers.
 * Includes: Self Info, App Info, Phone Info, Custom Info, Headers.
 */
class BusinessHandler(private val context: Context) {

    companion object {
        /**
         * synchronizedList makes single add and clear calls atomic, while compound steps lock on
         * the list itself, which is the monitor synchronizedList uses internally.
         */
        private val externalCustomInfos = Collections.synchronizedList(ArrayList<Pair<String, String>>())

        @JvmStatic
        fun setExternalCustomInfos(infos: List<Map<String, String>>) {
            // Holding the lock across clear and the whole refill means a concurrent reader sees
            // either the old list or the complete new one, never a half-filled list.
            synchronized(externalCustomInfos) {
                externalCustomInfos.clear()
                for (item in infos) {
                    // Missing keys become empty strings, and only entries with an empty title are
                    // dropped; e.g. [{title:"A"}, {value:"x"}] stores a single pair ("A", "").
                    val title = item["title"] ?: ""
                    val value = item["value"] ?: ""
                    if (title.isNotEmpty()) {
                        externalCustomInfos.add(Pair(title, value))
                    }
                }
            }
        }

        @JvmStatic
        fun getExternalCustomInfos(): List<Pair<String, String>> {
            synchronized(externalCustomInfos) {
                // Copies the list under the lock, so callers can iterate the copy without holding
                // the lock while other threads change the list.
                return externalCustomInfos.toList()
            }
        }

        @JvmStatic
        fun clearExternalCustomInfos() {
            externalCustomInfos.clear()
        }

        @JvmStatic
        fun addExternalCustomInfo(title: String, value: String) {
            // Unlike setExternalCustomInfos, this applies no title check, so empty titles and
            // duplicates are appended exactly as given.
            externalCustomInfos.add(Pair(title, value))
        }
    }

    // --- Helpers ---

    private fun newJsonResponse(json: String): NanoHTTPD.Response {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", json)
    }

    private fun addInfo(array: JSONArray, title: String, value: String) {
        val item = JSONObject()
        item.put("title", title)
        item.put("value", value)
        array.put(item)
    }

    /**
     * Reports only two states, so a denied permission and one never requested both come out as
     * "NotDetermined".
     */
    private fun checkPermission(permission: String): String {
        return if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            "Authorized"
        } else {
            "NotDetermined"
        }
    }

    private fun getIpAddress(): String {
        var result = ""
        try {
            val en = java.net.NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    // Returns the first non-loopback IPv4 address in interface enumeration order
                    // and skips IPv6 addresses; if none is found or enumeration throws, the result
                    // is the empty string.
                    if (!inetAddress.isLoopbackAddress && inetAddress is java.net.Inet4Address) {
                        result = inetAddress.getHostAddress() ?: ""
                        return result
                    }
                }
            }
        } catch (ex: Exception) {
            // ignore
        }
        return result
    }

    private fun getScreenSize(): String {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        // Gives the default display's pixel size as width then height, e.g. "1080 x 2340".
        return "${metrics.widthPixels} x ${metrics.heightPixels}"
    }

    private fun getVersionCode(packageInfo: android.content.pm.PackageInfo): Long {
        // longVersionCode is the 64-bit code, with versionCodeMajor in the upper 32 bits and
        // versionCode in the lower 32 bits.
        return packageInfo.longVersionCode
    }

    // --- Data Aggregation Logic ---

    fun getAppInfoObject(): JSONObject {
        val result = JSONObject()
        try {
            val pm = context.packageManager
            val pkgInfo = pm.getPackageInfo(context.packageName, 0)
            result.put("packageName", context.packageName)
            result.put("versionName", pkgInfo.versionName ?: "")
            result.put("versionCode", getVersionCode(pkgInfo))
            result.put("targetSdk", context.applicationInfo.targetSdkVersion)
            result.put("minSdk", context.applicationInfo.minSdkVersion)
            result.put("firstInstallTime", pkgInfo.firstInstallTime)
            result.put("lastUpdateTime", pkgInfo.lastUpdateTime)
        } catch (e: Exception) {
            // If a step throws, the object keeps every key put before the failure and adds an
            // "error" key holding the exception message.
            result.put("error", e.message)
        }
        return result
    }

    fun getPhoneInfoArray(): JSONArray {
        val array = JSONArray()
        val model = Build.MODEL

        addInfo(array, "设备名称", model)
        addInfo(array, "手机型号", "${Build.MANUFACTURER} $model")
        addInfo(array, "系统版本", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        addInfo(array, "手机屏幕", getScreenSize())
        addInfo(array, "ipV4", getIpAddress())

        // If the package lookup fails, only the Bundle ID row is added, so that row is present
        // either way.
        try {
            val pm = context.packageManager
            val pkgInfo = pm.getPackageInfo(context.packageName, 0)

            addInfo(array, "Bundle ID", context.packageName)
            addInfo(array, "Version", pkgInfo.versionName ?: "")
            addInfo(array, "VersionCode", getVersionCode(pkgInfo).toString())
        } catch (ignored: Exception) {
            addInfo(array, "Bundle ID", context.packageName)
        }

        // Each permission row holds the two-state result from checkPermission.
        addInfo(array, "地理位置权限", checkPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        addInfo(array, "相机权限", checkPermission(Manifest.permission.CAMERA))
        addInfo(array, "麦克风权限", checkPermission(Manifest.permission.RECORD_AUDIO))
        addInfo(array, "存储权限", checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
        addInfo(array, "通讯录权限", checkPermission(Manifest.permission.READ_CONTACTS))
        addInfo(array, "日历权限", checkPermission(Manifest.permission.READ_CALENDAR))

        return array
    }

    fun getSelfInfoArray(): JSONArray {
        val array = JSONArray()

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // ANDROID_ID can come back null, and that is shown as "Unknown".
        addInfo(array, "Android ID", androidId ?: "Unknown")

        // The parent of filesDir is the app's data directory, and an empty string is used if there
        // is no parent.
        addInfo(array, "Home", context.filesDir.parent ?: "")
        addInfo(array, "Files Dir", context.filesDir.absolutePath)
        addInfo(array, "Cache Dir", context.cacheDir.absolutePath)

        // Add dynamic content from in-memory global storage
        for (info in getExternalCustomInfos()) {
            addInfo(array, info.first, info.second)
        }

        return array
    }

    // --- Handlers ---

    fun handleGetAppInfo(): NanoHTTPD.Response {
        // The payload is rebuilt on every request; nothing is cached between calls.
        return newJsonResponse(getAppInfoObject().toString())
    }

    fun handlePhoneInfo(): NanoHTTPD.Response {
        return newJsonResponse(getPhoneInfoArray().toString())
    }

    fun handleSelfInfo(): NanoHTTPD.Response {
        return newJsonResponse(getSelfInfoArray().toString())
    }

    fun handleHeader(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val array = JSONArray()
        // Adds one row per request header, with the header name as the title and its value as the
        // value, in the map's iteration order.
        for ((key, value) in session.headers) {
            addInfo(array, key, value)
        }
        return newJsonResponse(array.toString())
    }
}
