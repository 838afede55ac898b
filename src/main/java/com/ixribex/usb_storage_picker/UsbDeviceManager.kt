package com.ixribex.usb_storage_picker

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import usbstorage.DeviceType
import usbstorage.PhotoPickerLog
import usbstorage.StorageCallbackCast
import usbstorage.StorageDevice

/**
 * The storage devices the picker can offer: mounted removable volumes from StorageManager, and USB
 * mass-storage devices from UsbManager that have no mounted volume (yet). The list is rebuilt on
 * every USB attach/detach and media mount broadcast (and, from API 30, on every volume state
 * change) and published through [deviceFlow].
 *
 * Not com.cyvaza.pixcheese.core_business.manager.UsbDeviceManager (the PTP camera manager): the two
 * only share a name.
 */
class UsbDeviceManager(private val context: Context) {

    companion object {
        private const val TAG = "UsbDeviceManager"
        private const val ACTION_USB_PERMISSION = "com.ixribex.usb_storage_picker.USB_PERMISSION"
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    private val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
    private val devices = MutableStateFlow<List<StorageDevice>>(emptyList())
    private var safAccessChecker: ((String) -> Boolean)? = null
    private var monitoringReceiver: BroadcastReceiver? = null
    private val permissionReceivers = mutableListOf<BroadcastReceiver>()
    // Held as Any so StorageManager.StorageVolumeCallback (API 30) is only loaded where it exists.
    private var volumeCallback: Any? = null

    /**
     * Tells whether a SAF grant covers a path. A volume the app cannot read directly counts as
     * readable when it does.
     */
    fun setSafAccessChecker(checker: (String) -> Boolean) {
        safAccessChecker = checker
    }

    fun startMonitoring() {
        if (monitoringReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                PhotoPickerLog.instance.debug(TAG, "updateDevices: broadcast ${intent.action}")
                refresh()
            }
        }
        val usbFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Media broadcasts carry a file:// URI and only match a filter with that scheme.
        val mediaFilter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            addDataScheme("file")
        }
        ContextCompat.registerReceiver(context, receiver, usbFilter, ContextCompat.RECEIVER_EXPORTED)
        ContextCompat.registerReceiver(context, receiver, mediaFilter, ContextCompat.RECEIVER_EXPORTED)
        monitoringReceiver = receiver

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && storageManager != null) {
            val callback = object : StorageManager.StorageVolumeCallback() {
                override fun onStateChanged(volume: StorageVolume) {
                    PhotoPickerLog.instance.debug(TAG, "updateDevices: storage volume statechanged event, state=${volume.state}")
                    refresh()
                }
            }
            storageManager.registerStorageVolumeCallback(ContextCompat.getMainExecutor(context), callback)
            volumeCallback = callback
        }
        refresh()
    }

    /** Stops monitoring and drops pending USB permission requests; their callbacks are not run. */
    fun release() {
        monitoringReceiver?.let { receiver -> runCatching { context.unregisterReceiver(receiver) } }
        monitoringReceiver = null
        permissionReceivers.forEach { receiver -> runCatching { context.unregisterReceiver(receiver) } }
        permissionReceivers.clear()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && volumeCallback != null) {
            storageManager?.unregisterStorageVolumeCallback(StorageCallbackCast.cast(volumeCallback))
        }
        volumeCallback = null
        safAccessChecker = null
    }

    /** The last published list; it changes when devices come, go or change state. */
    fun deviceFlow(): StateFlow<List<StorageDevice>> = devices

    /** Looks the id up in a fresh scan, which is also published. */
    fun findDevice(deviceId: String): StorageDevice? = refresh().firstOrNull { it.id == deviceId }

    /** A fresh scan as the maps sent to Dart (StorageDevice.toMap). */
    fun connectedDeviceMaps(): List<Map<String, Any?>> = refresh().map { it.toMap() }

    /**
     * USB devices: whether UsbManager has granted this app the device. Volumes: whether the volume
     * can be read directly or through a SAF grant. Unknown ids: false.
     */
    fun hasPermission(deviceId: String): Boolean {
        val device = findDevice(deviceId) ?: return false
        return when (device.sourceType) {
            DeviceType.USB_MASS_STORAGE -> usbDeviceFor(deviceId)?.let { usbManager?.hasPermission(it) } ?: false
            DeviceType.STORAGE_VOLUME -> canRead(device.rootPath)
        }
    }

    /**
     * Asks UsbManager for access to a USB device and reports the user's answer once. A device that
     * already has it answers true at once; volumes answer with [hasPermission] (their access comes
     * from the SAF picker); unknown ids answer false.
     */
    fun requestPermission(deviceId: String, callback: (Boolean) -> Unit) {
        val device = findDevice(deviceId)
        if (device == null) {
            PhotoPickerLog.instance.warn(TAG, "requestPermission: device not found, deviceId=$deviceId")
            callback(false)
            return
        }
        if (device.sourceType == DeviceType.STORAGE_VOLUME) {
            callback(canRead(device.rootPath))
            return
        }
        val manager = usbManager
        val usbDevice = usbDeviceFor(deviceId)
        if (manager == null || usbDevice == null) {
            callback(false)
            return
        }
        if (manager.hasPermission(usbDevice)) {
            callback(true)
            return
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Every pending request hears each answer; keep only the one for this device.
                @Suppress("DEPRECATION")
                val answered = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (answered != null && answered.deviceName != deviceId) return
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                runCatching { context.unregisterReceiver(this) }
                permissionReceivers.remove(this)
                PhotoPickerLog.instance.debug(TAG, "usb device permission result: granted=$granted, deviceId=$deviceId")
                refresh()
                callback(granted)
            }
        }
        permissionReceivers.add(receiver)
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
        // UsbManager fills in EXTRA_PERMISSION_GRANTED, so the intent must stay mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        manager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, flags))
    }

    /** Scans volumes and USB devices, publishes the list and returns it. */
    private fun refresh(): List<StorageDevice> {
        val massStorage = massStorageDevices()
        // A volume does not name the USB device under it. With exactly one mass-storage device
        // attached, the removable volumes take its vendor and product ids, so the device's entry
        // can be dropped (and the plugin can tell it came back as a volume) once it is mounted.
        val volumes = removableVolumes(massStorage.singleOrNull())
        val usbDevices = massStorage
            .filter { usb -> volumes.none { it.vendorId == usb.vendorId && it.productId == usb.productId } }
            .map { toStorageDevice(it) }
        val list = volumes + usbDevices
        devices.value = list
        PhotoPickerLog.instance.debug(TAG, "updateDevices: storage volumes=${volumes.size}, usb devices=${usbDevices.size}")
        return list
    }

    private fun removableVolumes(usbDevice: UsbDevice?): List<StorageDevice> {
        val volumes = storageManager?.storageVolumes ?: return emptyList()
        return volumes
            .filter { !it.isPrimary && it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .mapNotNull { volume ->
                val path = volumePath(volume)
                // The same id rule as the plugin's resolveVolumePath: the uuid, else the decimal
                // hashCode of the path.
                val id = volume.uuid ?: path?.hashCode()?.toString() ?: return@mapNotNull null
                val rootPath = path ?: "/storage/${volume.uuid}"
                val (totalSize, availableSize) = sizesOf(rootPath)
                StorageDevice(
                    id,
                    volume.getDescription(context),
                    rootPath,
                    true,
                    if (canRead(rootPath)) DeviceStatus.CONNECTED else DeviceStatus.PERMISSION_REQUIRED,
                    DeviceType.STORAGE_VOLUME,
                    totalSize,
                    availableSize,
                    usbDevice?.vendorId,
                    usbDevice?.productId,
                    null
                )
            }
    }

    private fun massStorageDevices(): List<UsbDevice> =
        usbManager?.deviceList?.values?.filter { device ->
            device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE ||
                (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE }
        } ?: emptyList()

    private fun usbDeviceFor(deviceId: String): UsbDevice? =
        usbManager?.deviceList?.values?.firstOrNull { it.deviceName == deviceId }

    /** A USB device without a volume has no path to read; its id is the UsbManager device name. */
    private fun toStorageDevice(device: UsbDevice): StorageDevice {
        val permitted = usbManager?.hasPermission(device) == true
        // The serial number can only be read once USB permission is granted.
        val serialNumber = if (permitted) runCatching { device.serialNumber }.getOrNull() else null
        return StorageDevice(
            device.deviceName,
            device.productName ?: device.manufacturerName ?: "USB Storage",
            "",
            true,
            if (permitted) DeviceStatus.CONNECTED else DeviceStatus.PERMISSION_REQUIRED,
            DeviceType.USB_MASS_STORAGE,
            0L,
            0L,
            device.vendorId,
            device.productId,
            serialNumber
        )
    }

    private fun canRead(path: String): Boolean {
        if (path.isEmpty()) return false
        val dir = File(path)
        return (dir.canRead() && dir.list() != null) || safAccessChecker?.invoke(path) == true
    }

    private fun sizesOf(path: String): Pair<Long, Long> = try {
        val stat = StatFs(path)
        stat.totalBytes to stat.availableBytes
    } catch (e: Exception) {
        0L to 0L
    }

    private fun volumePath(volume: StorageVolume): String? = try {
        // getDirectory exists from API 30; older releases have the hidden getPath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volume.directory?.absolutePath
        } else {
            volume.javaClass.getMethod("getPath").invoke(volume) as? String
        }
    } catch (e: Exception) {
        null
    }
}
