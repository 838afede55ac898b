package usbstorage

/**
 * Where a StorageDevice comes from, sent to Dart as [value] under "sourceType".
 */
enum class DeviceType(val value: String) {
    /** A mounted removable volume from StorageManager (SD card, or a USB drive the system mounted). */
    STORAGE_VOLUME("storageVolume"),

    /** A USB mass-storage device seen by UsbManager that has no mounted volume (rootPath is empty). */
    USB_MASS_STORAGE("usbMassStorage"),
}
