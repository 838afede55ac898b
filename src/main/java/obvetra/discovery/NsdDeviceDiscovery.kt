/*
 * Advertises this device and finds peers on the local network through Android NSD (DNS-SD over
 * mDNS), using one shared service type. start() registers a local service whose TXT attributes
 * carry a peer id, transfer port, protocol version, capabilities, platform and name, and then
 * starts discovery for the same type. Each found service not recognised as self is resolved, built
 * into a RemoteDevice from its attributes, stored under its peer id and reported through
 * onDeviceFound. Lost services are removed and reported through onDeviceLost. The discovering and
 * registered flags are set true only in the asynchronous NSD callbacks, while the listener fields
 * mark a session from start() until stop().
 */
package obvetra.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import app.remote.RemoteDevice
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Device discovery using Android NSD (Network Service Discovery)
 * Discover and register services via mDNS / Bonjour
 */
class NsdDeviceDiscovery(private val context: Context) {
    /**
     * Registration and discovery both use SERVICE_TYPE, so only peers that advertise exactly this
     * type are found.
     */
    companion object {
        private const val TAG = "NsdDeviceDiscovery"
        private const val TRACE_TAG = "TRANSFER_TRACE"

        // mDNS / Bonjour compatible service type
        private const val SERVICE_TYPE = "_garvira-transfer._tcp."
        /**
         * Put before the model name when registering, and stripped again on resolve when a peer
         * sends no name attribute, so the prefix plus a model gives back the bare model.
         */
        private const val SERVICE_NAME_PREFIX = "GarviRa-"
        /**
         * Advertised in the protocolVersion attribute; a resolved peer with no parsable value
         * there is treated as version 1.
         */
        private const val PROTOCOL_VERSION = 1
        /**
         * Advertised joined as "file,text", and used for any peer whose capabilities attribute is
         * missing.
         */
        private val DEFAULT_CAPABILITIES = listOf("file", "text")
    }

    /**
     * Fetched in start(); every NSD call goes through a null-checked call, so before start() those
     * calls do nothing.
     */
    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    /**
     * Set true only by onDiscoveryStarted; reset by stop(), onDiscoveryStopped and
     * onStartDiscoveryFailed.
     */
    private var discovering = false
    /**
     * Set true only by onServiceRegistered; until then self-detection by service name is off and
     * resolve relies on the peer id.
     */
    private var registered = false
    /**
     * The NsdServiceInfo handed to registration; its serviceName is overwritten with the name
     * reported by onServiceRegistered, and its port feeds getLocalDevice.
     */
    private var localServiceInfo: NsdServiceInfo? = null
    /**
     * Port given to start(); getLocalDevice falls back to it when localServiceInfo has no positive
     * port.
     */
    private var requestedPort: Int = 0

    // Callbacks
    var onDeviceFound: ((RemoteDevice) -> Unit)? = null
    /**
     * Receives the peer id (the map key) of a removed device; stop() clears devices without
     * calling it.
     */
    var onDeviceLost: ((String) -> Unit)? = null

    // Discovered devices
    private val discoveredDevices = ConcurrentHashMap<String, RemoteDevice>()
    /**
     * Maps an NSD service name to the peer id it resolved to, so onServiceLost can find the device
     * from the name alone.
     */
    private val serviceNamePeerIds = ConcurrentHashMap<String, String>()
    /**
     * Random for each instance, advertised as both peerId and id, and compared on resolve to drop
     * this device's own service.
     */
    private var localPeerId: String = UUID.randomUUID().toString()

    /**
     * Start NSD discovery + service registration
     */
    fun start(port: Int) {
        // The listeners are set as soon as start() runs and cleared by stop(), so this guard also
        // catches calls made before the discovery-started callback has arrived.
        if (discovering || discoveryListener != null || registrationListener != null) {
            Log.w(TAG, "$TRACE_TAG NSD start ignored: already running")
            return
        }

        // Obtained on each start, before any listener is created, since registerService and
        // startDiscovery both call through it.
        nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        Log.i(TAG, "$TRACE_TAG NSD start port=$port serviceType=$SERVICE_TYPE localPeerId=$localPeerId")

        // Register local service
        registerService(port)

        // Start discovery
        startDiscovery()
    }

    /**
     * Stop discovery + unregister service
     */
    fun stop() {
        // The listeners are set by start(), so stop() also releases discovery and registration
        // that are still waiting for their NSD callbacks.
        if (discoveryListener == null && registrationListener == null) return

        // Each release step has its own try, so a failure while stopping discovery still lets the
        // service be unregistered.
        try {
            discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping discovery: ${e.message}")
        }
        try {
            // unregisterService is given the same listener object that registerService used.
            registrationListener?.let { nsdManager?.unregisterService(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering service: ${e.message}")
        }

        // Flags and listeners are reset here instead of waiting for the stop callbacks, so start()
        // passes its guard again right away.
        discovering = false
        registered = false
        discoveryListener = null
        registrationListener = null
        // Known devices are dropped without onDeviceLost; localServiceInfo and requestedPort are
        // kept, so getLocalDevice can still return a device after stop().
        discoveredDevices.clear()
        serviceNamePeerIds.clear()
        Log.i(TAG, "$TRACE_TAG NSD stopped")
    }

    /**
     * Get discovered devices
     */
    fun getDiscoveredDevices(): List<RemoteDevice> = discoveredDevices.values.toList()

    /**
     * Add a device manually, refreshing an already known entry with the same ip and port
     */
    fun addDiscoveredDevice(device: RemoteDevice) {
        Log.i(
            TAG,
            "$TRACE_TAG NSD addDiscoveredDevice peerId=${device.id} ip=${device.ip} port=${device.port}"
        )
        val existing = discoveredDevices.values.firstOrNull { it.ip == device.ip && it.port == device.port }
        if (existing != null) {
            discoveredDevices[existing.id] = device.copy(
                id = existing.id,
                lastSeen = System.currentTimeMillis()
            )
        } else {
            // A new address is stored under the device's own id; an entry with the same id but
            // another address is overwritten.
            discoveredDevices[device.id] = device.copy(lastSeen = System.currentTimeMillis())
        }
    }

    /**
     * Get local network info for the current device
     */
    fun getLocalDevice(): RemoteDevice? {
        // Returns null when no IPv4 address is found or when the port resolves to zero.
        val ip = getLocalIpAddress() ?: return null
        // Nothing else changes the registered info's port, so it equals requestedPort. A zero
        // there falls back to requestedPort, and zero in both gives null.
        val port = localServiceInfo?.port?.takeIf { it > 0 } ?: requestedPort
        if (port == 0) return null
        // Describes this device the way resolve builds a peer, with the same id, platform, version
        // and capabilities it advertises.
        return RemoteDevice(
            id = localPeerId,
            name = getDeviceName(),
            platform = "android",
            ip = ip,
            port = port,
            protocolVersion = PROTOCOL_VERSION,
            capabilities = DEFAULT_CAPABILITIES
        )
    }

    private fun registerService(port: Int) {
        // Stored before registering, so getLocalDevice still works if registration fails.
        requestedPort = port
        val serviceInfo = NsdServiceInfo().apply {
            // The requested service name is the prefix followed by the model; the registration
            // callback reports the final name.
            serviceName = "$SERVICE_NAME_PREFIX${getDeviceName()}"
            serviceType = SERVICE_TYPE
            this.port = port
            // peerId and id carry the same value. Resolve reads peerId first and id only when
            // peerId is absent, and transferPort repeats the NSD port for peers that read the
            // attribute.
            setAttribute("peerId", localPeerId)
            setAttribute("id", localPeerId)
            setAttribute("transferPort", port.toString())
            setAttribute("protocolVersion", PROTOCOL_VERSION.toString())
            setAttribute("capabilities", DEFAULT_CAPABILITIES.joinToString(","))
            setAttribute("platform", "android")
            // Holds the model without the prefix, which resolve prefers over stripping the prefix
            // from the service name.
            setAttribute("name", getDeviceName())
        }
        localServiceInfo = serviceInfo
        Log.i(
            TAG,
            "$TRACE_TAG NSD register service name=${serviceInfo.serviceName} port=$port " +
            "txt=peerId=$localPeerId,platform=android,transferPort=$port,protocolVersion=$PROTOCOL_VERSION,capabilities=${DEFAULT_CAPABILITIES.joinToString(",")}"
        )

        // Kept in a field so stop() can pass the same listener to unregisterService, and so its
        // non-null value marks a started session.
        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(NsdServiceInfo: NsdServiceInfo) {
                Log.i(
                    TAG,
                    "$TRACE_TAG NSD register success service=${NsdServiceInfo.serviceName} callbackPort=${NsdServiceInfo.port} requestedPort=$requestedPort"
                )
                registered = true
                // The confirmed name is copied back, so onServiceFound compares discovered names
                // against the name actually registered.
                localServiceInfo?.serviceName = NsdServiceInfo.serviceName
            }

            override fun onRegistrationFailed(NsdServiceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(
                    TAG,
                    "$TRACE_TAG NSD register failed service=${NsdServiceInfo.serviceName} errorCode=$errorCode"
                )
                // After a failed registration registered stays false, so this device's own service
                // is filtered only by peerId on resolve.
                registered = false
            }

            override fun onServiceUnregistered(NsdServiceInfo: NsdServiceInfo) {
                Log.i(TAG, "$TRACE_TAG NSD unregister success service=${NsdServiceInfo.serviceName}")
                registered = false
            }

            override fun onUnregistrationFailed(NsdServiceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(
                    TAG,
                    "$TRACE_TAG NSD unregister failed service=${NsdServiceInfo.serviceName} errorCode=$errorCode"
                )
            }
        }

        // An exception here is only logged; the listener stays set, so start() refuses further
        // calls until stop() runs.
        try {
            nsdManager?.registerService(
                serviceInfo,
                NsdManager.PROTOCOL_DNS_SD,
                registrationListener!!
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register service: ${e.message}")
        }
    }

    private fun startDiscovery() {
        // Replaces any previous listener; stop() stops discovery only for the listener held at
        // that moment.
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "$TRACE_TAG NSD discovery started serviceType=$serviceType")
                discovering = true
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.i(
                    TAG,
                    "$TRACE_TAG NSD found service=${serviceInfo.serviceName} host=${serviceInfo.host?.hostAddress} port=${serviceInfo.port}"
                )
                // Self detection by service name applies only once onServiceRegistered has
                // confirmed the advertised name. Before that, self is recognised by peerId on resolve.
                if (registered && serviceInfo.serviceName == localServiceInfo?.serviceName) {
                    // Skip self
                    Log.i(TAG, "$TRACE_TAG NSD ignore self service=${serviceInfo.serviceName}")
                    return
                }
                // Each found service is resolved on its own; nothing stops the same name from
                // being resolved again when it is found again.
                resolveService(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.i(
                    TAG,
                    "$TRACE_TAG NSD lost service=${serviceInfo.serviceName} host=${serviceInfo.host?.hostAddress} port=${serviceInfo.port}"
                )
                // The peer id is looked up by service name first. If resolve never stored that
                // name, the first device with the same host address and port is used, and if
                // neither matches, nothing is removed or reported.
                val peerId = serviceNamePeerIds[serviceInfo.serviceName] ?: discoveredDevices.entries
                    .firstOrNull {
                        it.value.ip == serviceInfo.host?.hostAddress &&
                            it.value.port == serviceInfo.port
                    }?.key
                if (peerId != null) {
                    discoveredDevices.remove(peerId)
                    // Both maps drop this peer before the callback runs, so onDeviceLost already
                    // sees the device gone from getDiscoveredDevices.
                    serviceNamePeerIds.remove(serviceInfo.serviceName)
                    onDeviceLost?.invoke(peerId)
                }
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "$TRACE_TAG NSD discovery stopped serviceType=$serviceType")
                discovering = false
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(
                    TAG,
                    "$TRACE_TAG NSD discovery start failed serviceType=$serviceType errorCode=$errorCode"
                )
                // A failed start leaves discoveryListener set, so start() stays blocked until
                // stop() runs.
                discovering = false
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(
                    TAG,
                    "$TRACE_TAG NSD discovery stop failed serviceType=$serviceType errorCode=$errorCode"
                )
            }
        }

        try {
            // Discovery uses the same SERVICE_TYPE as registration, so this device can find its
            // own service.
            nsdManager?.discoverServices(
                SERVICE_TYPE,
                NsdManager.PROTOCOL_DNS_SD,
                discoveryListener!!
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start discovery: ${e.message}")
        }
    }

    @Suppress("DEPRECATION")
    private fun resolveService(serviceInfo: NsdServiceInfo, retryCount: Int = 0) {
        // A new listener is built for each attempt, because retryCount is captured in it and
        // drives both the delay and the retry limit.
        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(NsdServiceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(
                    TAG,
                    "$TRACE_TAG NSD resolve failed service=${NsdServiceInfo.serviceName} errorCode=$errorCode retry=$retryCount"
                )
                // Retry resolve after some time
                if (retryCount < 3) {
                    // Failed resolves are retried at most 3 times, after 1000, 2000 and 3000 ms.
                    // The retries run on the main looper and are skipped while stopped.
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        if (discoveryListener != null) resolveService(NsdServiceInfo, retryCount + 1)
                    }, (retryCount + 1) * 1000L)
                }
            }

            override fun onServiceResolved(NsdServiceInfo: NsdServiceInfo) {
                Log.i(
                    TAG,
                    "$TRACE_TAG NSD resolved service=${NsdServiceInfo.serviceName} host=${NsdServiceInfo.host?.hostAddress} port=${NsdServiceInfo.port}"
                )
                // A resolved service without a host or host address is dropped silently, with no
                // retry.
                val host = NsdServiceInfo.host ?: return
                val ip = host.hostAddress ?: return
                // Attribute bytes are decoded with Kotlin's String(ByteArray), which uses UTF-8,
                // and peerId takes precedence over id.
                val rawPeerId = NsdServiceInfo.attributes["peerId"]?.let { String(it) }
                    ?: NsdServiceInfo.attributes["id"]?.let { String(it) }
                // Self is recognised here by peer id, even before registration confirms the
                // service name.
                if (rawPeerId == localPeerId) {
                    Log.i(TAG, "$TRACE_TAG NSD ignore self service=${NsdServiceInfo.serviceName}")
                    return
                }
                // A peer with neither id attribute gets a fresh random id on every resolve, so
                // each resolve stores it under another key and serviceNamePeerIds points only at
                // the newest one.
                val serviceId = rawPeerId ?: UUID.randomUUID().toString()
                val serviceName = NsdServiceInfo.attributes["name"]?.let { String(it) }
                    ?: NsdServiceInfo.serviceName.removePrefix(SERVICE_NAME_PREFIX)
                val platform = NsdServiceInfo.attributes["platform"]?.let { String(it) } ?: "unknown"
                // transferPort takes precedence over the NSD port. "8080" gives 8080, while a
                // missing or non-numeric value such as "abc" falls back to NsdServiceInfo.port.
                val servicePort = NsdServiceInfo.attributes["transferPort"]?.let { String(it).toIntOrNull() }
                    ?: NsdServiceInfo.port
                val protocolVersion = NsdServiceInfo.attributes["protocolVersion"]?.let { String(it).toIntOrNull() }
                    ?: 1
                // Capabilities are split on commas, trimmed and filtered of empty items, so "file,
                // text,," gives [file, text]. An attribute of only commas gives an empty list;
                // only a missing attribute gives the defaults.
                val capabilities = NsdServiceInfo.attributes["capabilities"]
                    ?.let { String(it) }
                    ?.split(',')
                    ?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }
                    ?: DEFAULT_CAPABILITIES

                val remoteDevice = RemoteDevice(
                    id = serviceId,
                    name = serviceName,
                    platform = platform,
                    ip = ip,
                    port = servicePort,
                    protocolVersion = protocolVersion,
                    capabilities = capabilities,
                    lastSeen = System.currentTimeMillis()
                )
                Log.i(
                    TAG,
                    "$TRACE_TAG NSD resolved peer peerId=${remoteDevice.id} name=${remoteDevice.name} platform=${remoteDevice.platform} ip=${remoteDevice.ip} port=${remoteDevice.port} version=${remoteDevice.protocolVersion} capabilities=${remoteDevice.capabilities}"
                )

                // The device and its name mapping are stored before onDeviceFound runs, so the
                // callback already sees it in getDiscoveredDevices; a repeat resolve of the same
                // peer id replaces the entry.
                discoveredDevices[serviceId] = remoteDevice
                serviceNamePeerIds[NsdServiceInfo.serviceName] = serviceId
                onDeviceFound?.invoke(remoteDevice)
            }
        }

        // Exceptions thrown here are logged without a retry; only onResolveFailed schedules
        // retries.
        try {
            nsdManager?.resolveService(serviceInfo, resolveListener)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve service: ${e.message}")
        }
    }

    private fun restartDiscovery() {
        if (!registered) return

        try {
            if (discovering) {
                discoveryListener?.let {
                    nsdManager?.stopServiceDiscovery(it)
                    discovering = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping discovery for restart: ${e.message}")
        }

        // Start discovery again after a small delay
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            startDiscovery()
        }, 500L)
    }

    /**
     * Tries the Wi-Fi connection address first, then the first IPv4 non-loopback address on any
     * up, non-loopback interface, in enumeration order; any exception gives null.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ipInt = wifiInfo.ipAddress
            // An address of 0 means Wi-Fi reported none, which sends the lookup on to the
            // interface scan.
            if (ipInt != 0) {
                return formatIpAddress(ipInt)
            }

            // fallback: network interfaces
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                if (iface.isLoopback || !iface.isUp) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting IP address: ${e.message}")
        }
        return null
    }

    private fun formatIpAddress(ip: Int): String {
        return "${(ip and 0xFF)}.${(ip shr 8 and 0xFF)}.${(ip shr 16 and 0xFF)}.${(ip shr 24 and 0xFF)}"
    }

    private fun getDeviceName(): String {
        // Build.MODEL feeds both the service name and the name attribute; an empty model becomes
        // "Android Device".
        return Build.MODEL.ifEmpty { "Android Device" }
    }
}
