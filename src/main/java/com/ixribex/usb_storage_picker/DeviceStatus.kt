package com.ixribex.usb_storage_picker

/**
 * State of a listed storage device, sent to Dart as [value] under "status".
 */
enum class DeviceStatus(val value: String) {
    /** Readable now: a mounted volume the app can read, or a USB device with USB permission. */
    CONNECTED("connected"),

    /** Present, but the user must grant access first (SAF folder grant or USB permission). */
    PERMISSION_REQUIRED("permissionRequired"),
}
