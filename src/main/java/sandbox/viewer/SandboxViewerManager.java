/*
 * Keeps a single process-wide holder for an embedded HTTP server on port 9088, along with the URL
 * at which other devices on the local network can reach it. The instance is created lazily through
 * a synchronized Kotlin Lazy and is reached via Companion.getInstance. start creates and starts
 * the server, then builds serverUrl from the device's IPv4 address, taken from Wi-Fi first and
 * from the network interfaces second. stop discards the server and clears the URL. isRunning and
 * getRunningUrl read the shared server and serverUrl fields, so the URL is reported only while the
 * server thread is alive.
 */
package sandbox.viewer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SandboxViewerManager {

    @Nullable
    public SandboxWebServer server;
    @NotNull
    public String serverUrl = "";
    public static final int PORT = 9088;

    @NotNull
    public static final String TAG = "SandboxViewerManager";

    /**
     * SYNCHRONIZED mode makes threads racing on the first access share one created manager.
     */
    @NotNull
    public static final Lazy<SandboxViewerManager> lazyInstance = LazyKt.lazy(
            LazyThreadSafetyMode.SYNCHRONIZED, SandboxViewerManager::create
    );

    public static SandboxViewerManager create() {
        return new SandboxViewerManager();
    }

    /**
     * Unpacks the Wi-Fi integer with the lowest byte first, so 0x0100A8C0 becomes 192.168.0.1.
     */
    public String intToIp(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                ((ip >> 24) & 0xFF);
    }

    public String resolveLocalIp(Context context) {
        try {
            Object service = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager wm = service instanceof WifiManager ? (WifiManager) service : null;
            if (wm != null) {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                // Zero is treated as "no Wi-Fi address", which sends control to the interface scan
                // below.
                int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
                if (ip != 0) {
                    return intToIp(ip);
                }
            }

            // Fall back to the first non-loopback IPv4 address of any interface
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Returns on the first qualifying address in the order the platform lists interfaces,
            // so with several active networks the choice depends on that order.
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        String hostAddress = ((Inet4Address) address).getHostAddress();
                        return hostAddress != null ? hostAddress : "127.0.0.1";
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get IP address: " + e.getMessage());
        }
        // Reached when neither source yields an address, so callers always get a non-null string.
        return "127.0.0.1";
    }

    @NotNull
    public static Lazy<SandboxViewerManager> getLazyInstance() {
        return lazyInstance;
    }

    public boolean isRunning() {
        return server != null && server.isAlive();
    }

    @NotNull
    public String getRunningUrl() {
        // An empty string means "not running", which also covers a start that threw.
        return isRunning() ? serverUrl : "";
    }

    /**
     * Starts the HTTP server on {@link #PORT} if not already running.
     */
    public void start(@NotNull Context context) {
        if (server != null && server.isAlive()) {
            Log.d(TAG, "Server already running");
            return;
        }
        try {
            // The field is assigned before start runs, so if start throws it still holds the
            // unstarted server, and isRunning reports false through isAlive.
            server = new SandboxWebServer(context, PORT);
            server.start();
            // The URL is built only after start returns, so a failed start leaves it empty.
            serverUrl = "http://" + resolveLocalIp(context) + ":" + PORT;
            Log.d(TAG, "Server started at " + serverUrl);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start server: " + e.getMessage());
            serverUrl = "";
        }
    }

    /**
     * Stops the HTTP server (if running).
     */
    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
            // Cleared even when no server existed, so repeated calls are harmless; if server.stop
            // throws, both fields keep their old values.
            server = null;
            serverUrl = "";
            Log.d(TAG, "Server stopped");
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop server: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Singleton holder
    // ------------------------------------------------------------------

    public static final class Companion {
        @NotNull
        public final SandboxViewerManager getInstance() {
            // The first call creates the manager; every later call returns that same object.
            return (SandboxViewerManager) getLazyInstance().getValue();
        }

        public Companion() {
        }
    }

    @NotNull
    public static final Companion companion = new Companion();
}
