/*
 * Finds PTP-over-IP cameras on the local network through Android's NsdManager DNS-SD browsing,
 * resolves each found service to an address and port, fills a DeviceInfo2 from its TXT attributes
 * and reports it to the inherited listener. start and stop flip the searching flag by
 * compare-and-set, and the callbacks drop events that arrive while it is false. services holds
 * reported devices keyed by service name, and pendingNames holds names whose resolve is in flight.
 * Both are checked and updated under lock, so a name that is already pending or reported is not
 * resolved again.
 */
package app.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import device.discovery.DeviceInfo2;
import device.discovery.Discoverer;

public class NetServiceDiscovery extends Discoverer {

    private static final String TAG = "NetServiceDiscovery";

    // Service type for PTP over IP devices
    private static final String SERVICE_TYPE = "_ptp._tcp.";
    /**
     * Written into DeviceInfo2.vendorId by parseCanonAttributes; NIKON_VENDOR_ID below is set by
     * parseGuidAttributes.
     */
    private static final int CANON_VENDOR_ID = 1193;
    private static final int NIKON_VENDOR_ID = 1200;

    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.ResolveListener resolveListener;

    /**
     * True from a successful start until stop or a failed discovery start; the listener callbacks
     * read it to ignore late events.
     */
    private final AtomicBoolean searching = new AtomicBoolean(false);

    /**
     * The maps are concurrent per operation, but check-then-add across both collections needs this
     * lock to act as one step.
     */
    private final Object lock = new Object();
    private final Map<String, DeviceInfo2> services = new ConcurrentHashMap<>();
    private final Set<String> pendingNames = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Creates a new discoverer of network services.
     *
     * @param context  The context
     * @param listener The listener notified when devices are discovered or lost.
     */
    public NetServiceDiscovery(Context context, Discoverer.Callback listener) {
        super(context, listener);

        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        // Both listeners exist before start, because start passes discoveryListener to NsdManager
        // directly.
        createDiscoveryListener();
        createResolveListener();

    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        // Reports the search flag, not whether NsdManager has actually confirmed that discovery
        // started.
        return searching.get();
    }

    @Override
    public void start() {
        // Only the caller that moves the flag from false to true starts discovery; a repeated
        // start just logs.
        if(searching.compareAndSet(false,true)) {
            Log.i(TAG, "Starting search for mdns devices");
            try {
                synchronized (lock) {
                    // Clearing results means devices seen in an earlier session are reported again
                    // through onDeviceFound.
                    services.clear();
                    pendingNames.clear();  // 清除所有待解析的设备
                }

                // Discovery runs asynchronously: results arrive on discoveryListener, and an
                // asynchronous start failure resets the flag in onStartDiscoveryFailed.
                nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);

            } catch (IllegalArgumentException e) {
                // IllegalArgumentException must be caught before RuntimeException, its superclass;
                // both handlers reset the flag so start can be retried.
                Log.e(TAG, "Invalid service type", e);
                searching.set(false);
            } catch (RuntimeException e) {
                Log.e(TAG, "Discovery failed", e);
                searching.set(false);
            }
        } else {
            Log.i(TAG, "already Started for search mdns devices");
        }
    }

    @Override
    public void stop() {
        if(searching.compareAndSet(true,false)) {
            Log.i(TAG, "Stopping search for mdns devices");
            try {
                // NsdManager throws IllegalArgumentException if this listener is not registered
                // for an active discovery; the flag is already false either way.
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Discovery not active", e);
            } catch (RuntimeException e) {
                Log.e(TAG, "Stop discovery failed", e);
            }

            synchronized (lock) {
                pendingNames.clear();
            }

            // Devices cleared here get no onDeviceLost callback.
            services.clear();
        } else {
            Log.i(TAG, "already Stopped for search mdns devices");
        }
    }

    /**
     * Fills device.port and device.ipAddress from a resolved service. When several addresses are
     * known, it probes each in turn and keeps the first that answers, so ipAddress keeps its prior
     * value if none responds.
     */
    private void resolveAddress(NsdServiceInfo serviceInfo, DeviceInfo2 device) {
        // Get service details
        int port = serviceInfo.getPort();
        device.port = port;

        // Below API 34 the single getHost address is used; from API 34 the address list is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Handle devices running Android earlier than 14
            InetAddress host = serviceInfo.getHost();
            device.ipAddress = host.getHostAddress();
        } else {
            // Handle devices running Android 14 or newer
            List<InetAddress> hostAddresses = serviceInfo.getHostAddresses();

            if (hostAddresses.size() == 1) {
                device.ipAddress = hostAddresses.get(0).getHostAddress();
            } else {
                // Handle devices with no or more than one entry: take the first reachable address
                for (InetAddress address : hostAddresses) {
                    try {
                        // Blocks the callback thread for up to 100 ms per address, so three
                        // unreachable addresses cost about 300 ms.
                        if(address.isReachable(100)) {
                            Log.d(TAG, "IP Address: " + address.getHostAddress());
                            device.ipAddress = address.getHostAddress();
                            break;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "check " + address + " isReachable exception");
                    }
                }
            }
        }

    }

    private void createDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (!searching.get()) {
                    Log.d(TAG, "Ignoring service found after stop");
                    return;
                }

                Log.i(TAG, "Found service: " + serviceInfo.toString());

                // Only an exact type-string match is resolved; other service types reported by
                // NsdManager are ignored.
                if (serviceInfo.getServiceType().equals(SERVICE_TYPE)) {
                    String serviceName = serviceInfo.getServiceName();

                    // 使用同步块来确保线程安全
                    synchronized (lock) {
                        // 检查服务是否已经存在或正在解析
                        if (!services.containsKey(serviceName) && !pendingNames.contains(serviceName)) {
                            // The name is marked pending before the resolve call, so a second find
                            // of the same name during resolution is skipped.
                            pendingNames.add(serviceName);

                            try {
                                // A fresh ResolveListener per request, since NsdManager rejects a
                                // listener that is still in use for an earlier resolve.
                                createResolveListener();
                                nsdManager.resolveService(serviceInfo, resolveListener);
                            } catch (RuntimeException e) {
                                Log.e(TAG, "Resolve failed for: " + serviceName, e);
                                // A synchronous failure clears the mark, so a later find of the
                                // same name can try again.
                                pendingNames.remove(serviceName);
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                if (!searching.get()) {
                    Log.d(TAG, "Ignoring service lost after stop");
                    return;
                }

                Log.i(TAG, "Removed service: " + serviceInfo);
                String serviceName = serviceInfo.getServiceName();

                synchronized (lock) {
                    // Only a device that was reported through onDeviceFound triggers onDeviceLost.
                    DeviceInfo2 device = services.remove(serviceName);
                    if (device != null && listener != null) {
                        listener.onDeviceLost(NetServiceDiscovery.this, device);
                    }
                    pendingNames.remove(serviceName);
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery start failed: " + errorCode);
                // Resetting the flag lets a later start call try again.
                searching.set(false);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery stop failed: " + errorCode);
            }
        };
    }


    private void createResolveListener() {
        resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                String serviceName = serviceInfo.getServiceName();
                Log.e(TAG, "Resolve failed for " + serviceName + ": " + errorCode);

                synchronized (lock) {
                    // Without this removal the name would stay pending and every later find of it
                    // would be skipped.
                    pendingNames.remove(serviceName);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                if (!searching.get()) {
                    Log.d(TAG, "Ignoring service resolved after stop");
                    return;
                }

                String serviceName = serviceInfo.getServiceName();
                Log.d(TAG, "Service resolved: " + serviceName);

                synchronized (lock) {
                    pendingNames.remove(serviceName);

                    // A name already in services was reported before, so it is not reported twice.
                    if (services.containsKey(serviceName)) {
                        Log.w(TAG, "Service already added: " + serviceName);
                        return;
                    }
                }


                DeviceInfo2 device  = new DeviceInfo2();

                Map<String, byte[]> attributes = serviceInfo.getAttributes();
                // The first key containing "canon.com" or "guid" picks the parser and ends the
                // loop; if neither appears, the device keeps only address and port.
                for (String key : attributes.keySet()) {
                    if(key.contains("canon.com")) {
                        parseCanonAttributes(serviceInfo, device, attributes);
                        break;
                    }

                    if(key.contains("guid")) {
                        parseGuidAttributes(serviceInfo, device, attributes);
                        break;
                    }
                }

                resolveAddress(serviceInfo, device);

                // A rejected device is not put into services and its pending mark is gone, so a
                // later find of the same name resolves again.
                if (device.ipAddress.isEmpty() || device.port == 0) {
                    Log.e(TAG, "IP address is empty or port is zero");
                    return;
                }

                // Check if the IP address starts with "169.254."
                if (device.ipAddress.startsWith("169.254.")) {
                    Log.e(TAG, "IP address " + device.ipAddress + " belongs to the APIPA range.");
                    return;
                }

                if(listener != null) {
                    // The listener is called outside the lock and before the device is stored in
                    // services.
                    listener.onDeviceFound(NetServiceDiscovery.this, device);
                }

                synchronized (lock) {
                    services.put(serviceInfo.getServiceName(), device);
                }
            }
        };
    }

    /**
     * Builds the friendly name from the service name up to its last underscore, adding "Nikon "
     * unless that part already contains "nikon" in any case: "D7500_1A2B" gives "Nikon D7500", and
     * "NikonZ6_01" stays "NikonZ6". With no underscore, friendName is left unset. It then reads
     * the guid, pid and seq TXT keys.
     */
    private void parseGuidAttributes(NsdServiceInfo serviceInfo, DeviceInfo2 device,
                                     Map<String, byte[]> attributes) {

        // 获取完整的服务名称
        String fullServiceName = serviceInfo.getServiceName();

        // 找到最后一个下划线的位置
        int lastUnderscoreIndex = fullServiceName.lastIndexOf('_');

        if (lastUnderscoreIndex != -1) {
            // 截取最后一个下划线前的字符串
            String extractedString = fullServiceName.substring(0, lastUnderscoreIndex);
            if(!extractedString.toLowerCase().contains("nikon")) {
                device.friendName = "Nikon " + extractedString;
            } else {
                device.friendName = extractedString;
            }
        }

        device.vendorId = NIKON_VENDOR_ID;

        // 遍历 attributes 并打印每个键值对
        for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
            String key = entry.getKey();
            byte[] value = entry.getValue();
            // 将 byte[] 转换为字符串（假设值是 UTF-8 编码）
            String valueStr = value == null ? "" : new String(value, StandardCharsets.UTF_8);

            Log.d(TAG, "txtRecord key: " + key + ", value: " + valueStr);

            switch (key) {
                case "guid":
                    device.guid = valueStr;
                    break;
                case "pid":
                    try {
                        // pid is read as unsigned hex, so "0442" gives 1090 and "ffffffff" gives
                        // -1 as an int; text that is not hex gives 0.
                        device.productId = Integer.parseUnsignedInt(valueStr, 16);
                    } catch (NumberFormatException e) {
                        device.productId = 0;
                        System.out.println("Invalid input");
                    }
                    break;
                case "seq":
                    device.serialNum = valueStr;
                    break;
            }
        }
    }
    /**
     * Copies four Canon TXT keys into the device and ignores any other key; unlike the guid path,
     * it takes no name from the service name.
     */
    private void parseCanonAttributes(NsdServiceInfo serviceInfo, DeviceInfo2 device,
                                     Map<String, byte[]> attributes) {

        device.vendorId = CANON_VENDOR_ID;

        // 遍历 attributes 并打印每个键值对
        for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
            String key = entry.getKey();
            byte[] value = entry.getValue();
            // 将 byte[] 转换为字符串（假设值是 UTF-8 编码）
            String valueStr = value == null ? "" : new String(value, StandardCharsets.UTF_8);

            Log.d(TAG, "txtRecord key: " + key + ", value: " + valueStr);

            switch (key) {
                case "sid.canon.com":
                    device.guid = valueStr;
                    break;
                case "snum.canon.com":
                    device.serialNum = valueStr;
                    break;
                case "usbid.canon.com":
                    try {
                        // Parsed the same way as pid: unsigned hex, with 0 on text that does not
                        // parse.
                        device.productId = Integer.parseUnsignedInt(valueStr, 16);
                    } catch (NumberFormatException e) {
                        device.productId = 0;
                        System.out.println("Invalid input");
                    }
                    break;
                case "nicname.canon.com":
                    device.friendName = valueStr;
                    break;
            }
        }
    }


}
