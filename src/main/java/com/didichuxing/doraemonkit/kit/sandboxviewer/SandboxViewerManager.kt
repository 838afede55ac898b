/*
 * Keeps one sandbox web server on fixed port 9088, together with the URL a browser should open to
 * reach it. startServer creates and starts the server, then builds the URL from the device's IPv4
 * address. stopServer stops the server and clears both fields. Running state comes from the
 * server's isAlive, and serverMessage returns the URL only while that is true.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface

class SandboxViewerManager private constructor() {

    companion object {
        const val PORT = 9088
        private const val TAG = "SandboxViewerManager"

        /**
         * Created once on first access, with the creation guarded by a lock.
         */
        val instance: SandboxViewerManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SandboxViewerManager()
        }
    }

    private var webServer: SandboxWebServer? = null
    private var serverUrl: String = ""

    fun isServerRunning(): Boolean = webServer?.isAlive == true

    fun serverMessage(): String = if (isServerRunning()) serverUrl else ""

    fun startServer(context: Context) {
        // A repeat call while the server is alive returns early and keeps the existing URL.
        if (webServer?.isAlive == true) {
            Log.d(TAG, "Server already running")
            return
        }
        try {
            val server = SandboxWebServer(context, PORT)
            webServer = server
            server.start()
            val ip = getLocalIpAddress(context)
            serverUrl = "http://$ip:$PORT"
            Log.d(TAG, "Server started at $serverUrl")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start server: ${e.message}")
            // If start throws, the server object stays assigned, so isServerRunning, not this
            // field, decides what callers see.
            serverUrl = ""
        }
    }

    fun stopServer() {
        try {
            webServer?.stop()
            webServer = null
            serverUrl = ""
            Log.d(TAG, "Server stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop server: ${e.message}")
        }
    }

    private fun getLocalIpAddress(context: Context): String {
        try {
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val wifiInfo = wifiManager?.connectionInfo
            val ipInt = wifiInfo?.ipAddress ?: 0
            if (ipInt != 0) {
                return formatIpAddress(ipInt)
            }
            // Fallback: iterate network interfaces
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: "127.0.0.1"
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get IP address: ${e.message}")
        }
        return "127.0.0.1"
    }

    /**
     * The lowest byte holds the first octet, so 0x0101A8C0 gives 192.168.1.1.
     */
    private fun formatIpAddress(ip: Int): String {
        return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
    }
}
