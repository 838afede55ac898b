/*
 * Advertises this device on the local network through Android NSD and, at the same time, browses
 * for other services of the same DNS-SD type. The registered service carries TXT attributes: peer
 * id, transfer port, protocol version, capabilities, platform and name. Each found service is
 * resolved, with delayed retries, into a RemoteDevice. It is stored in discoveredDevices under its
 * peer id and reported through onDeviceDiscovered; onServiceLost removes it and calls
 * onDeviceLost. startDiscovery has to run first, because it creates the NSD manager and both
 * listeners. stopDiscovery tears them down and bumps sessionGeneration, so delayed retries or
 * restarts from an earlier session are dropped.
 */
package com.didichuxing.doraemonkit.kit.devicetransfer.discovery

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
 * 基于 Android NSD(Network Service Discovery) 的局域网设备发现实现。
 * 使用 mDNS/DNS-SD 在局域网内广播和发现 GarviRa 跨设备传输服务。
 */
class NsdDeviceDiscovery(private val context: Context) {
    
    companion object {
        private const val TAG = "NsdDeviceDiscovery"
        private const val TRACE_PREFIX = "TRANSFER_TRACE"
        /**
         * The same type string is used for registering and for browsing, so only peers advertising
         * exactly this type are found.
         */
        private const val SERVICE_TYPE = "_garvira-transfer._tcp."
        /**
         * Prepended to the device model to form the service name. When a peer's TXT record has no
         * name, this prefix is stripped from its service name instead.
         */
        private const val SERVICE_NAME_PREFIX = "GarviRa-"
        private const val PROTOCOL_VERSION = 1
        /**
         * Advertised in our own TXT record, and also used as the fallback when a peer's record has
         * no capabilities attribute.
         */
        private val DEFAULT_CAPABILITIES = listOf("file", "text")
    }

    /**
     * Stays null until startDiscovery, and every NSD call goes through ?., so calls made before
     * that do nothing.
     */
    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    
    private var localServiceInfo: NsdServiceInfo? = null
    /**
     * Keeps the requested port, so getLocalDevice can still report a port when localServiceInfo
     * has none.
     */
    private var registeredPort: Int = 0
    private var isDiscovering = false
    private var isRegistered = false
    /**
     * Incremented by stopDiscovery. Delayed tasks capture this value and only run if it is
     * unchanged when they fire.
     */
    private var sessionGeneration = 0
    /**
     * Keyed by peer id. Entries come from successful resolves and from addDiscoveredDevice.
     */
    private val discoveredDevices = ConcurrentHashMap<String, RemoteDevice>()
    /**
     * Maps an NSD service name to the peer id learned on resolve, so onServiceLost can find the
     * device by name.
     */
    private val serviceNameToDeviceId = ConcurrentHashMap<String, String>()
    /**
     * Generated afresh for every instance, so a new NsdDiscovery object advertises a different
     * peer id.
     */
    private var localDeviceId: String = UUID.randomUUID().toString()

    /**
     * Called after the device has been stored in discoveredDevices. This happens again each time
     * the same peer is resolved.
     */
    var onDeviceDiscovered:((RemoteDevice) -> Unit)? = null
    var onDeviceLost:((String) -> Unit)? = null

    /**
     * 格式化IP地址
     */
    private fun formatIpAddress(ip:Int):String{
        return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
    }

    /**
     * 获取设备名称
     */
    private fun getDeviceName():String{
        // Falls back to a fixed label when the model string is empty.
        return Build.MODEL.ifEmpty { "Android Device" }
    }

    /**
     * 获取本机IP地址
     */
    private fun getLocalIpAddress():String?{
        try {
            val wifiManager=context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo=wifiManager.connectionInfo
            val ipAddress=wifiInfo.ipAddress
            // A value of 0 means Wi-Fi reports no address, so the code falls through to scanning
            // the network interfaces.
            if(ipAddress!=0){
                return formatIpAddress(ipAddress)
            }

            val interfaces=NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                // Skips loopback and down interfaces, then returns the first non-loopback IPv4
                // address in enumeration order.
                if (networkInterface.isLoopback || !networkInterface.isUp) continue
                
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        return address.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure during the lookup is logged, and the method returns null.
            Log.e(TAG, "Error getting IP address: ${e.message}")
        }
        return null
    }

    /**
     * 注册 NSD 服务
     */
    private fun registerService(port: Int) {
        // Stored before registering, so the port is known even if registration later fails.
        registeredPort = port
        localServiceInfo = NsdServiceInfo().apply {
            // NSD may rename the service if the name clashes on the network, which is why
            // onServiceRegistered overwrites it.
            serviceName = "$SERVICE_NAME_PREFIX${getDeviceName()}"
            serviceType = SERVICE_TYPE
            setPort(port)
            // The same id is published under two keys; the resolver reads peerId first and falls
            // back to id.
            setAttribute("peerId", localDeviceId)
            setAttribute("id", localDeviceId)
            // Repeats the SRV port as text. Resolvers prefer this attribute over the resolved
            // port.
            setAttribute("transferPort", port.toString())
            setAttribute("protocolVersion", PROTOCOL_VERSION.toString())
            setAttribute("capabilities", DEFAULT_CAPABILITIES.joinToString(","))
            setAttribute("platform", "android")
            setAttribute("name", getDeviceName())
        }
        Log.i(
            TAG,
            "$TRACE_PREFIX NSD register service name=${localServiceInfo?.serviceName} port=$port txt=peerId=$localDeviceId,platform=android,transferPort=$port,protocolVersion=$PROTOCOL_VERSION,capabilities=${DEFAULT_CAPABILITIES.joinToString(",")}"
        )

        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                Log.i(TAG, "$TRACE_PREFIX NSD register success service=${serviceInfo.serviceName} callbackPort=${serviceInfo.port} requestedPort=$registeredPort")
                // isRegistered enables the self-name filter in onServiceFound and allows
                // restartDiscoveryListener to run.
                isRegistered = true
                // 用回调返回的实际服务名覆盖本地记录。
                localServiceInfo?.serviceName = serviceInfo.serviceName
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "$TRACE_PREFIX NSD register failed service=${serviceInfo.serviceName} errorCode=$errorCode")
                isRegistered = false
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Log.i(TAG, "$TRACE_PREFIX NSD unregister success service=${serviceInfo.serviceName}")
                isRegistered = false
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "$TRACE_PREFIX NSD unregister failed service=${serviceInfo.serviceName} errorCode=$errorCode")
            }
        }

        // An exception here is only logged. registrationListener stays set, so startDiscovery
        // keeps refusing to start until stopDiscovery clears it.
        try {
            nsdManager?.registerService(
                localServiceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register service: ${e.message}")
        }
    }

    /**
     * A new instance is made for every resolve attempt. It carries that attempt's retry count and
     * writes its results into the owning discovery's maps.
     */
    internal class ResolveServiceListener(
        private val retryCount: Int, private val discovery:NsdDeviceDiscovery
    ):NsdManager.ResolveListener{
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.e(
                TAG,
                "$TRACE_PREFIX NSD resolve failed service=${serviceInfo.serviceName} errorCode=$errorCode retry=$retryCount"
            )

            // Retries with a growing delay: a failure at count 0 waits 1 s, at 1 waits 2 s, at 2
            // waits 3 s. A failure at count 3 gives up, so there are at most four attempts.
            if(retryCount<3){
                // The generation is captured now, so a retry scheduled before stopDiscovery is
                // skipped once the session has changed.
                val generation = discovery.sessionGeneration
                android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed({
                        if (generation == discovery.sessionGeneration) {
                            discovery.resolveService(serviceInfo,retryCount+1)
                        }
                    },(retryCount+1)*1000L)
            }
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            Log.i(
                TAG,
                "$TRACE_PREFIX NSD resolved service=${serviceInfo.serviceName} host=${serviceInfo.host?.hostAddress} port=${serviceInfo.port}"
            )

            // A resolved service with no host or no host address is dropped without notifying
            // anyone.
            val host=serviceInfo.host?:return
            val ip=host.hostAddress?:return
            // A peer that publishes neither peerId nor id gets a new random UUID on every resolve.
            val peerId = serviceInfo.attributes["peerId"]?.let { String(it) }
                ?: serviceInfo.attributes["id"]?.let { String(it) }
                ?: UUID.randomUUID().toString()
            // Drops our own service by peer id. This also covers the time before the service-name
            // filter is active.
            if (peerId == discovery.localDeviceId) return
            val platform = serviceInfo.attributes["platform"]?.let { String(it) } ?: "unknown"
            val name = serviceInfo.attributes["name"]?.let { String(it) }
                ?: serviceInfo.serviceName.removePrefix(SERVICE_NAME_PREFIX)
            // A non-numeric transferPort makes toIntOrNull return null, so the resolved SRV port
            // is used instead.
            val port = serviceInfo.attributes["transferPort"]?.let { String(it).toIntOrNull() }
                ?: serviceInfo.port
            val protocolVersion = serviceInfo.attributes["protocolVersion"]?.let { String(it).toIntOrNull() }
                ?: PROTOCOL_VERSION
            // For example, "file, ,text" becomes ["file", "text"]: parts are trimmed and empty
            // ones are removed.
            val capabilities = serviceInfo.attributes["capabilities"]
                ?.let { String(it).split(',').map(String::trim).filter(String::isNotEmpty) }
                ?: DEFAULT_CAPABILITIES
            // 根据 TXT 记录构建远端设备信息。
            val device=RemoteDevice(
                peerId,
                name,
                platform,
                ip,
                port,
                protocolVersion,
                capabilities,
                System.currentTimeMillis(),
                true
            )
            Log.i(
                TAG,
                "$TRACE_PREFIX NSD resolved peer peerId=${device.id} name=${device.name} platform=${device.platform} ip=${device.ip} port=${device.port} version=${device.protocolVersion} capabilities=${device.capabilities}"
            )
            
            // Resolving the same peer again overwrites its entry under the same key.
            discovery.discoveredDevices[peerId]=device
            discovery.serviceNameToDeviceId[serviceInfo.serviceName]=peerId
            // 通知设备已发现。
            discovery.onDeviceDiscovered?.invoke(device)
        }
    }

    /**
     * 解析服务以获取 IP 和端口
     */
    private fun resolveService(serviceInfo: NsdServiceInfo,retryCount:Int=0) {
        // retryCount defaults to 0 for a first resolve coming from onServiceFound.
        val resolveListener =ResolveServiceListener(retryCount,this)

        try {
            nsdManager?.resolveService(serviceInfo, resolveListener)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve service: ${e.message}")
        }
    }

    /**
     * 开始发现其他设备
     */
    private fun startDiscoveringServices(){
        // A new listener replaces the previous reference each time this runs, including on
        // restartDiscoveryListener.
        discoveryListener=object:NsdManager.DiscoveryListener{
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "$TRACE_PREFIX NSD discovery started serviceType=$serviceType")
                isDiscovering = true
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "$TRACE_PREFIX NSD discovery stopped serviceType=$serviceType")
                isDiscovering = false
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.i(
                    TAG,
                    "$TRACE_PREFIX NSD found service=${serviceInfo.serviceName} host=${serviceInfo.host?.hostAddress} port=${serviceInfo.port}"
                )
                // The name check applies only after onServiceRegistered has stored the final name;
                // before that, the own service is filtered by peerId after resolve.
                if(isRegistered && serviceInfo.serviceName==localServiceInfo?.serviceName){
                    Log.i(TAG, "$TRACE_PREFIX NSD ignore self service=${serviceInfo.serviceName}")
                    return
                }

                // 发现后继续 resolve，拿到真实 IP 和端口。
                resolveService(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.i(
                    TAG,
                    "$TRACE_PREFIX NSD lost service=${serviceInfo.serviceName} host=${serviceInfo.host?.hostAddress} port=${serviceInfo.port}"
                )
                // Looks up by service name first. If that fails, it matches on ip and port, which
                // only works when the lost record still carries those values.
                val deviceId=serviceNameToDeviceId[serviceInfo.serviceName]
                    ?:discoveredDevices.entries.find {
                        it.value.ip==serviceInfo.host?.hostAddress &&
                                it.value.port==serviceInfo.port
                    }?.key

                // A lost service that was never resolved, or was already removed, has no effect.
                if(deviceId!=null){
                    discoveredDevices.remove(deviceId)
                    serviceNameToDeviceId.remove(serviceInfo.serviceName)
                    onDeviceLost?.invoke(deviceId)
                }
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(
                    TAG,
                    "$TRACE_PREFIX NSD discovery start failed serviceType=$serviceType errorCode=$errorCode"
                )
                // discoveryListener stays non-null here, so startDiscovery still refuses to start
                // until stopDiscovery runs.
                isDiscovering = false
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(
                    TAG,
                    "$TRACE_PREFIX NSD discovery stop failed serviceType=$serviceType errorCode=$errorCode"
                )
            }
        }

        try {
            nsdManager?.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start discovery: ${e.message}")
        }
    }

    /**
     * Entries are matched by ip and port. A match keeps its existing id while all other fields are
     * replaced, and the timestamp is set to now. This path updates neither serviceNameToDeviceId
     * nor onDeviceDiscovered.
     */
    fun addDiscoveredDevice(device: RemoteDevice) {
        Log.i(
            TAG,
            "$TRACE_PREFIX NSD addDiscoveredDevice peerId=${device.id} ip=${device.ip} port=${device.port}"
        )
        val existingDevice = discoveredDevices.values.find {
            it.ip == device.ip && it.port == device.port
        }
        if (existingDevice != null) {
            discoveredDevices[existingDevice.id] = device.copy(
                existingDevice.id, device.name, device.platform, device.ip, device.port,
                device.protocolVersion, device.capabilities, System.currentTimeMillis(), device.online
            )
        } else {
            discoveredDevices[device.id] = device.copy(
                device.id, device.name, device.platform, device.ip, device.port,
                device.protocolVersion, device.capabilities, System.currentTimeMillis(), device.online
            )
        }
    }

    /**
     * Returns a snapshot list, so later changes to the map do not affect it.
     */
    fun getDiscoveredDevices(): List<RemoteDevice> {
        return discoveredDevices.values.toList()
    }

    /**
     * Returns null when no local IP is found, or when no positive port is known (before
     * startDiscovery).
     */
    fun getLocalDevice(): RemoteDevice? {
        val ip = getLocalIpAddress() ?: return null
        // Uses the port stored in localServiceInfo when it is positive; otherwise it falls back to
        // registeredPort.
        val port = localServiceInfo?.port?.takeIf { it > 0 } ?: registeredPort
        if (port == 0) return null

        return RemoteDevice(
            localDeviceId,
            getDeviceName(),
            "android",
            ip,
            port,
            PROTOCOL_VERSION,
            DEFAULT_CAPABILITIES,
            System.currentTimeMillis(),
            true
        )
    }

    /**
     * Runs only once registration is confirmed. It stops browsing and then starts a fresh listener
     * 500 ms later on the main looper.
     */
    fun restartDiscoveryListener() {
        // 停止当前发现，延迟后重新开始发现。
        if (!isRegistered) return

        try {
            if (isDiscovering && discoveryListener != null) {
                nsdManager?.stopServiceDiscovery(discoveryListener)
                // Cleared right away instead of waiting for onDiscoveryStopped, so the restart
                // does not depend on that callback.
                isDiscovering = false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping discovery for restart: ${e.message}")
        }

        val generation = sessionGeneration
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // Skips the restart if stopDiscovery ran during the 500 ms delay.
            if (generation == sessionGeneration) {
                startDiscoveringServices()
            }
        }, 500L)
    }

    /**
     * 开始服务注册和发现
     */
    fun startDiscovery(port: Int) {
        // The listeners are set as soon as startDiscovery runs and cleared by stopDiscovery, so
        // this guard also stops calls made before onDiscoveryStarted.
        if (isDiscovering || discoveryListener != null || registrationListener != null) {
            Log.w(TAG, "$TRACE_PREFIX NSD start ignored: already running")
            return
        }

        nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        Log.i(
            TAG,
            "$TRACE_PREFIX NSD start port=$port serviceType=$SERVICE_TYPE localPeerId=$localDeviceId"
        )
        // Registration is started before browsing. Our own service can still be found before
        // onServiceRegistered; it is then filtered by peer id after resolve.
        registerService(port)
        startDiscoveringServices()
    }

    /**
     * 停止服务注册和发现
     */
    fun stopDiscovery() {
        // Incremented even when nothing is running, so any pending retry or restart is cancelled
        // anyway.
        sessionGeneration++
        if (discoveryListener == null && registrationListener == null) return

        try {
            if (discoveryListener != null) {
                nsdManager?.stopServiceDiscovery(discoveryListener)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping discovery: ${e.message}")
        }

        try {
            if (registrationListener != null) {
                nsdManager?.unregisterService(registrationListener)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering service: ${e.message}")
        }

        // The flags are reset directly instead of waiting for NSD callbacks. The maps are cleared
        // without calling onDeviceLost for the removed devices.
        isDiscovering = false
        isRegistered = false
        discoveredDevices.clear()
        serviceNameToDeviceId.clear()
        // Clearing both listeners lets the guard in startDiscovery pass again.
        discoveryListener = null
        registrationListener = null
        Log.i(TAG, "$TRACE_PREFIX NSD stopped")
    }
}
