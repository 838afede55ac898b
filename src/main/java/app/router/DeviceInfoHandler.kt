/*
 * Builds JSON HTTP responses for a NanoHTTPD server that describe the host app, the device, the
 * request headers and the system paths. Each public build method fills a JSONObject or JSONArray
 * and passes its string to newJsonResponse. Most responses are arrays of title/value objects made
 * by addJsonItem. The companion object holds a process-wide synchronized list of extra rows,
 * changed through addInfo, clearInfos and setInfos. buildSystemResponse appends those rows from a
 * snapshot copy.
 */
package app.router

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import fi.iki.elonen.NanoHTTPD
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

class DeviceInfoHandler(private val context: Context) {

    /**
     * Unlike the other responses, this is one flat object. getPackageInfo runs before any put, so
     * if it throws the object holds none of the package fields, only the exception message under
     * "error".
     */
    fun buildAppInfoResponse(): NanoHTTPD.Response {
        val obj = JSONObject()
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            obj.put("packageName", context.packageName)
            obj.put("versionName", pi.versionName ?: "")
            obj.put("versionCode", getVersionCode(pi))
            obj.put("targetSdk", context.applicationInfo.targetSdkVersion)
            obj.put("minSdk", context.applicationInfo.minSdkVersion)
            obj.put("firstInstallTime", pi.firstInstallTime)
            obj.put("lastUpdateTime", pi.lastUpdateTime)
        } catch (e: Exception) {
            obj.put("error", e.message)
        }
        return newJsonResponse(obj.toString())
    }

    fun buildHeadersResponse(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val arr = JSONArray()
        // Emits one title/value row per request header, in the order the headers map iterates.
        for ((k, v) in session.headers) addJsonItem(arr, k, v)
        return newJsonResponse(arr.toString())
    }

    /**
     * Rows come out in a fixed order. If the package lookup fails, the catch still emits a Bundle
     * ID row, so that row is always present.
     */
    fun buildDeviceResponse(): NanoHTTPD.Response {
        val arr = JSONArray()
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val rawVer = Build.VERSION.RELEASE

        addJsonItem(arr, "设备名称", model)
        addJsonItem(arr, "手机型号", "$manufacturer $model")
        addJsonItem(arr, "系统版本", "Android $rawVer (API ${Build.VERSION.SDK_INT})")
        addJsonItem(arr, "手机屏幕", getScreenSize())
        addJsonItem(arr, "ipV4", getLocalIpv4())

        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            addJsonItem(arr, "Bundle ID", context.packageName)
            addJsonItem(arr, "Version", pi.versionName ?: "")
            addJsonItem(arr, "VersionCode", getVersionCode(pi).toString())
        } catch (e: Exception) {
            addJsonItem(arr, "Bundle ID", context.packageName)
        }

        addJsonItem(arr, "地理位置权限", checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION))
        addJsonItem(arr, "相机权限", checkPermission(android.Manifest.permission.CAMERA))
        addJsonItem(arr, "麦克风权限", checkPermission(android.Manifest.permission.RECORD_AUDIO))
        addJsonItem(arr, "存储权限", checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE))
        addJsonItem(arr, "通讯录权限", checkPermission(android.Manifest.permission.READ_CONTACTS))
        addJsonItem(arr, "日历权限", checkPermission(android.Manifest.permission.READ_CALENDAR))

        return newJsonResponse(arr.toString())
    }

    fun buildSystemResponse(): NanoHTTPD.Response {
        val arr = JSONArray()
        // A null from Settings is shown as "Unknown" rather than leaving the row out.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "Unknown"
        addJsonItem(arr, "Android ID", androidId)
        // The parent of filesDir is the app's data directory. It falls back to an empty string if
        // there is no parent.
        addJsonItem(arr, "Home", context.filesDir.parent ?: "")
        addJsonItem(arr, "Files Dir", context.filesDir.absolutePath)
        addJsonItem(arr, "Cache Dir", context.cacheDir.absolutePath)

        // Iterates a copy, so a concurrent addInfo or setInfos cannot disturb this loop.
        for ((title, value) in snapshotInfos()) addJsonItem(arr, title, value)

        return newJsonResponse(arr.toString())
    }

    /**
     * Every response has status OK, including one that only carries an error entry.
     */
    private fun newJsonResponse(json: String): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", json)

    private fun addJsonItem(arr: JSONArray, title: String, value: String) {
        val o = JSONObject()
        o.put("title", title)
        o.put("value", value)
        arr.put(o)
    }

    /**
     * Any state other than granted, including a denial, is reported as "NotDetermined".
     */
    private fun checkPermission(perm: String): String =
        if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) "Authorized"
        else "NotDetermined"

    private fun getVersionCode(pi: PackageInfo): Long = pi.longVersionCode

    private fun getScreenSize(): String {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        // Formats the display metrics as width then height in pixels, for example "1080 x 2340".
        return "${dm.widthPixels} x ${dm.heightPixels}"
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. It returns an
     * empty string if there is none, or if the enumeration throws, for example on a null interface
     * list.
     */
    private fun getLocalIpv4(): String {
        var result = ""
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr: InetAddress = addrs.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        result = addr.hostAddress ?: ""
                        return result
                    }
                }
            }
        } catch (e: Exception) { }
        return result
    }

    companion object {
        // Extra title/value rows appended to the system info response.
        private val infos = Collections.synchronizedList(mutableListOf<Pair<String, String>>())

        @JvmStatic
        fun addInfo(title: String, value: String) { infos.add(title to value) }

        @JvmStatic
        fun clearInfos() { infos.clear() }

        @JvmStatic
        fun snapshotInfos(): List<Pair<String, String>> = synchronized(infos) { infos.toList() }

        @JvmStatic
        fun setInfos(list: List<Map<String, String>>) {
            synchronized(infos) {
                infos.clear()
                for (item in list) {
                    val title = item["title"] ?: ""
                    val value = item["value"] ?: ""
                    if (title.isNotEmpty()) infos.add(title to value)
                }
            }
        }
    }
}
