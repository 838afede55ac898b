/*
 * Gathers a device snapshot into the shared static info object: the Wi-Fi link-local IPv6 address,
 * the boot time, total external storage, total RAM, and install times for a fixed set of five
 * packages, plus an optional feature number. Each probe catches its own failures, so a failed
 * probe leaves an empty string, -1, 0 or the earlier value rather than stopping the collection.
 * The filled object is then replaced by a copy held in the volatile field. If UAID is enabled, a
 * background thread starts whose callback later writes into whatever object that field holds then.
 */
package app.deviceinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import com.bytedance.ad.common.interal.Nano;

import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uaid.UaidFetchTask;
import uaid.UaidManager;

public final class DeviceInfoCollector {
    
    public static final DeviceInfoCollector INSTANCE = new DeviceInfoCollector();
    
    public static volatile DeviceInfo2 info = new DeviceInfo2();

    public final DeviceInfo2 collectDeviceInfo(Context context, UaidSettings config) {
        // Link-local IPv6 address of the Wi-Fi interface
        String ipv6Address = null;
        try {
            NetworkInterface byName = NetworkInterface.getByName("wlan0");
            if (byName != null) {
                Enumeration<InetAddress> inetAddresses = byName.getInetAddresses();
                if (inetAddresses != null) {
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress nextElement = inetAddresses.nextElement();
                        if ((nextElement instanceof Inet6Address) && nextElement.isLinkLocalAddress()) {
                            String hostAddress = nextElement.getHostAddress();
                            if (hostAddress != null && hostAddress.startsWith("fe80")) {
                                ipv6Address = hostAddress;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.ip = ipv6Address == null ? "" : ipv6Address;
        // Wall-clock time minus time since boot gives the boot timestamp in ms, not an uptime; for
        // example, now 1,000,000 and elapsed 200,000 store "800000".
        info.deviceUpTime = String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
        // Stays -1 when the storage path or StatFs call fails.
        long totalBytes = -1;
        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            totalBytes = new StatFs(externalStorageDirectory.getPath()).getTotalBytes();
        } catch (Exception ignored) {
        }
        info.deviceStorage = String.valueOf(totalBytes);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // "activity" is Context.ACTIVITY_SERVICE; if no ActivityManager comes back, totalMem keeps
        // its default of 0.
        Object systemService = context.getSystemService("activity");
        if (systemService instanceof ActivityManager) {
            ((ActivityManager) systemService).getMemoryInfo(memoryInfo);
        }
        info.deviceTotalMemory = String.valueOf(memoryInfo.totalMem);
        JSONArray jSONArray = new JSONArray();
        try {
            HashMap<String, String> appPackageNameList = new HashMap<>();
            appPackageNameList.put("com.ss.android.ugc.aweme", "a");
            appPackageNameList.put("com.ss.android.ugc.aweme.lite", "al");
            appPackageNameList.put("com.dragon.read", "r");
            appPackageNameList.put("com.ss.android.article.news", "n");
            appPackageNameList.put("com.ss.android.article.lite", "nl");
            PackageManager packageManager = context.getPackageManager();
            // HashMap iteration order is unspecified, so array order may vary; a package that is
            // not installed throws inside the inner try and is simply left out.
            for (Map.Entry<String, String> entry : appPackageNameList.entrySet()) {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(entry.getKey(), 0);
                    long firstInstallTime = packageInfo.firstInstallTime;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("n", entry.getValue());
                    jsonObject.put("i", firstInstallTime);
                    // Only the entries coded "a" and "n" also get their last update time under
                    // "u".
                    if ("a".equals(entry.getValue()) || "n".equals(entry.getValue())) {
                        jsonObject.put("u", packageInfo.lastUpdateTime);
                    }
                    jSONArray.put(jsonObject);
                } catch (Throwable ignored) {
                }
            }
            // Assigned even when empty, replacing any earlier list.
            info.installedAppInfo = jSONArray;
        } catch (Throwable ignored) {
        }
        if (config.enableFeatureV2) {
            try {
                // Runs only when the feature flag is set; a failure keeps whatever newFeatureNum
                // already held.
                info.newFeatureNum = new Nano().n();
            } catch (Exception ignored) {
            }
        }
        // The copy becomes the published object that callers get back and that UaidResultCallback
        // later writes into, unless another call replaces it first.
        DeviceInfo2 snapshot = new DeviceInfo2(info);
        info = snapshot;
        UaidManager.INSTANCE.applyConfig(config.uaidConfig);
        if (config.uaidConfig.enabled) {
            UaidFetchTask uaidFetchTask = new UaidFetchTask(context, new UaidResultCallback());
            // The fetch runs on a plain thread, so the returned object may not yet hold the UAID
            // result when this method returns.
            new Thread(uaidFetchTask).start();
        }
        return info;
    }
}
