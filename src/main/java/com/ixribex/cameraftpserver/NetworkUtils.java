/*
 * Finds the device's local IP address as a string for either Wi-Fi client mode or hotspot mode,
 * returning null when none is found. Hotspot lookup scans network interfaces by exact name, then
 * by name prefix, then falls back to the station interfaces. Wi-Fi lookup first asks
 * ConnectivityManager for a Wi-Fi network's link addresses and scans interfaces only when the
 * hotspot is off. Hotspot state is read through a reflectively found WifiManager method cached in
 * a static field, and IPv6 results have any scope suffix removed.
 */
package com.ixribex.cameraftpserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
    private static final String TAG = CustomFtplet.class.getSimpleName();
    private static final List<String> WIFI_INTERFACES = List.of("wlan0", "wlan1");
    /**
     * wlan1 is in both this list and WIFI_INTERFACES, so an address on wlan1 can be returned by
     * the hotspot path and by the Wi-Fi fallback.
     */
    private static final List<String> HOTSPOT_INTERFACES = List.of("ap0", "wifi0", "wlan2", "wlan1", "eth0", "uap0", "swlan0", "softap0", "ap_br_wlan2");
    /**
     * Matched with startsWith, so "ap_" also covers names such as "ap_br_wlan2", and "ap0" would
     * match "ap01".
     */
    private static final List<String> HOTSPOT_INTERFACE_FALLBACK_PREFIXES = List.of("ap_", "ap0", "ap1", "softap", "uap");
    /**
     * Looked up on the first isApEnabled call that gets a non-null WifiManager, then reused by
     * later calls.
     */
    private static Method sIsWifiApEnabledMethod;

    /**
     * The caller supplies the AP state, typically from isApEnabled; when it is false no interface
     * is scanned at all.
     */
    public static String getHotspotIPAddress(Context context, boolean isIPv4, boolean isAPEnabled) {
        if (!isAPEnabled) {
            TsLog.i(TAG, "AP is disabled, hotspot IP is unavailable");
            return null;
        }

        String hotspotIp = getHotspotInterfaceIp(isIPv4);
        if (hotspotIp != null) {
            return hotspotIp;
        }

        // When no hotspot-named interface has an address of the requested family, wlan0 and wlan1
        // are tried next.
        TsLog.w(TAG, "Falling back to wireless interface-based hotspot IP detection");
        return getWirelessInterfaceIp(isIPv4);
    }

    private static String getHotspotInterfaceIp(boolean isIPv4) {
        String hotspotIp = getIPAddress(HOTSPOT_INTERFACES, isIPv4);
        if (hotspotIp != null) {
            return hotspotIp;
        }

        return getIPAddressByPrefixes(HOTSPOT_INTERFACE_FALLBACK_PREFIXES, isIPv4);
    }

    /**
     * Interfaces are visited in the system's enumeration order, not the order of interfaceNames,
     * and the first non-loopback address of the requested family wins. Any exception, including
     * one from a null enumeration, is printed and yields null.
     */
    private static String getIPAddress(List<String> interfaceNames, boolean isIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String interfaceName = networkInterface.getName();
                if (!interfaceNames.contains(interfaceName)) {
                    TsLog.i(TAG, "skip interface: " + interfaceName);
                    continue;
                }

                TsLog.i(TAG, "Found interface: " + networkInterface.getName());
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    String sAddr = inetAddress.getHostAddress();
                    boolean isIPv6Address = sAddr.indexOf(':') >= 0;
                    if (isIPv4) {
                        if (!isIPv6Address) {
                            TsLog.i(TAG, "interfaceName: " + interfaceName + ", IPv4 Addresses: " + sAddr);
                            return sAddr;
                        }
                    } else if (isIPv6Address) {
                        // For example, "fe80::1%ap0" is returned as "fe80::1".
                        return stripIpv6Scope(sAddr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same search as getIPAddress, except that an interface is taken when its name starts with any
     * of the listed prefixes.
     */
    private static String getIPAddressByPrefixes(List<String> interfacePrefixes, boolean isIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String interfaceName = networkInterface.getName();
                boolean matched = false;
                for (String interfacePrefix : interfacePrefixes) {
                    if (interfaceName.startsWith(interfacePrefix)) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    TsLog.i(TAG, "skip interface (prefix): " + interfaceName);
                    continue;
                }

                TsLog.i(TAG, "Found interface by prefix: " + interfaceName);
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    String sAddr = inetAddress.getHostAddress();
                    boolean isIPv6Address = sAddr.indexOf(':') >= 0;
                    if (isIPv4) {
                        if (!isIPv6Address) {
                            TsLog.i(TAG, "interfaceName: " + interfaceName + ", IPv4 Addresses: " + sAddr);
                            return sAddr;
                        }
                    } else if (isIPv6Address) {
                        return stripIpv6Scope(sAddr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When the hotspot is on and ConnectivityManager finds nothing, null is returned instead of
     * scanning wlan0/wlan1. wlan1 is also a hotspot interface name, so a scan could report the
     * hotspot's address as the Wi-Fi one.
     */
    public static String getWifiIPAddress(Context context, boolean isIPv4, boolean isAPEnabled) {
        String wifiIp = getWifiIpFromConnectivityManager(context, isIPv4);
        if (wifiIp != null) {
            return wifiIp;
        }

        if (isAPEnabled) {
            TsLog.i(TAG, "AP is enabled, skip Wi-Fi interface fallback");
            return null;
        }

        TsLog.w(TAG, "Falling back to interface-based Wi-Fi IP detection");
        return getWirelessInterfaceIp(isIPv4);
    }

    /**
     * Takes the first network with Wi-Fi transport that has a non-loopback link address of the
     * requested family. Networks with no capabilities or no link properties are skipped, and any
     * exception is logged and ends in null.
     */
    private static String getWifiIpFromConnectivityManager(Context context, boolean isIPv4) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            TsLog.w(TAG, "ConnectivityManager is null when resolving Wi-Fi IP");
            return null;
        }

        try {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                }

                LinkProperties lp = cm.getLinkProperties(network);
                if (lp == null) {
                    continue;
                }

                for (LinkAddress linkAddress : lp.getLinkAddresses()) {
                    InetAddress inetAddress = linkAddress.getAddress();
                    if (inetAddress == null || inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    if (isIPv4) {
                        if (inetAddress instanceof Inet4Address) {
                            String ipv4Address = inetAddress.getHostAddress();
                            TsLog.i(TAG, "resolved Wi-Fi IP from LinkProperties: " + ipv4Address);
                            return ipv4Address;
                        }
                    } else if (!(inetAddress instanceof Inet4Address)) {
                        String ipv6Address = stripIpv6Scope(inetAddress.getHostAddress());
                        TsLog.i(TAG, "resolved Wi-Fi IPv6 from LinkProperties: " + ipv6Address);
                        return ipv6Address;
                    }
                }
            }
        } catch (Exception e) {
            TsLog.e(TAG, "Error resolving Wi-Fi IP from ConnectivityManager");
        }

        TsLog.w(TAG, "Failed to resolve Wi-Fi IP from ConnectivityManager");
        return null;
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private static String getWirelessInterfaceIp(boolean isIPv4) {
        return getIPAddress(WIFI_INTERFACES, isIPv4);
    }

    /**
     * Returns false when the WifiManager is missing or when the reflective lookup or call throws,
     * so "unknown" is reported as "off".
     */
    public static boolean isApEnabled(Context context) {
        try {
            WifiManager wifi = getWifiManager(context);
            if (wifi == null) {
                TsLog.w(TAG, "WifiManager is null when checking AP state");
                return false;
            }

            if(sIsWifiApEnabledMethod == null) {
                // getDeclaredMethod searches only the runtime class's own declared methods, not
                // inherited ones.
                sIsWifiApEnabledMethod = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
                sIsWifiApEnabledMethod.setAccessible(true);
            }

            // A null result would fail to unbox; that exception is caught below and gives false.
            return (Boolean) sIsWifiApEnabledMethod.invoke(wifi);

        } catch (Exception e) {
            TsLog.e(TAG, "Error checking if AP is enabled");
            return false;
        }
    }

    /**
     * Cuts the text at the first '%', so "fe80::1%wlan0" becomes "fe80::1", and a string without
     * '%' is returned unchanged.
     */
    private static String stripIpv6Scope(String address) {
        int scopeIndex = address.indexOf('%');
        return scopeIndex >= 0 ? address.substring(0, scopeIndex) : address;
    }
}
