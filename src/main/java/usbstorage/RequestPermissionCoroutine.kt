/*
 * Runs one SAF permission request for a volume and answers the Flutter call with the granted flag.
 * Each step is logged. If the request throws, the reply is SAF_PERMISSION_ERROR with the exception
 * message and no details.
 */
package usbstorage

import io.flutter.plugin.common.MethodChannel

/**
 * RequestPermissionCoroutine
 * 
 * Coroutine for requesting SAF permission.
 * 
 * Used by: handleRequestPermission
 */
internal class RequestPermissionCoroutine(
    private val volumePath: String,
    private val forceFolderPicker: Boolean,
    private val plugin: UsbStoragePickerPlugin,
    private val result: MethodChannel.Result
) {
    
    suspend fun run() {
        try {
            PhotoPickerLog.instance.debug("UsbStoragePickerPlugin", "handleRequestPermission: requesting SAF permission, volumePath=$volumePath, forceFolderPicker=$forceFolderPicker")
            // A false result still goes back as a success reply, so only an exception reaches the
            // error path. forceFolderPicker is passed through unchanged.
            val permissionGranted = plugin.requestSafPermissionStatic(volumePath, forceFolderPicker)
            PhotoPickerLog.instance.debug("UsbStoragePickerPlugin", "handleRequestPermission: SAF permission result=$permissionGranted")
            result.success(permissionGranted)
        } catch (e: Exception) {
            PhotoPickerLog.instance.errorWithThrowable("UsbStoragePickerPlugin", "Failed to request SAF permission: ${e.message}", e)
            result.error(
                "SAF_PERMISSION_ERROR",
                "Failed to request SAF permission: ${e.message}",
                null
            )
        }
    }
}
