/*
 * Suspends while SAF permission is requested for the exception's path, returning whether it was
 * granted.
 */
package usbstorage

import com.ixribex.usb_storage_picker.SafPermissionRequiredException

internal class SafGrantedCoroutine(
    private val plugin: UsbStoragePickerPlugin,
    private val exception: SafPermissionRequiredException
) {
    suspend fun run(): Boolean {
        return plugin.requestSafPermissionWithDefaults(exception.path)
    }
}
