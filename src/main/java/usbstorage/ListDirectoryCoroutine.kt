/*
 * Lists a directory for a Flutter method call and answers the call's result once. If the first
 * attempt reports missing SAF permission, a permission request is made for the exception's path.
 * When permission is granted, the listing is retried exactly once; when it is refused, an SAF
 * permission error carrying that path is returned. Any other failure goes through FileErrorMapper.
 * The mapped code is sent as the string error code and again under errorCode in the details.
 */
package usbstorage

import com.ixribex.usb_storage_picker.SafPermissionRequiredException
import io.flutter.plugin.common.MethodChannel

/**
 * ListDirectoryCoroutine
 * 
 * Coroutine for listing directory contents.
 * Handles SAF permission errors with one retry before failing.
 * 
 * Used by: handleListDirectory
 */
internal class ListDirectoryCoroutine(
    private val fileOperationManager: FileOperationManager,
    private val directoryPath: String,
    private val arguments: Map<String, Any?>,
    private val result: MethodChannel.Result,
    private val plugin: UsbStoragePickerPlugin
) {
    
    suspend fun run() {
        try {
            val fileList = fileOperationManager.listDirectory(directoryPath, arguments)
            result.success(fileList)
        } catch (e: SafPermissionRequiredException) {
            // The path asked for comes from the exception and may differ from directoryPath. An
            // exception thrown here is outside the try, so the later catch clause does not handle
            // it.
            val permissionGranted = plugin.requestSafPermissionWithDefaults(e.path)
            if (!permissionGranted) {
                val errorCode = FileErrorMapper.ERROR_SAF_PERMISSION
                result.error(
                    errorCode.toString(),
                    "SAF permission denied for path: $directoryPath",
                    mapOf(
                        "path" to e.path,
                        "errorCode" to errorCode
                    )
                )
            } else {
                // This is the only retry. A second permission failure is mapped like any other
                // error, with no new prompt.
                try {
                    val fileList = fileOperationManager.listDirectory(directoryPath, arguments)
                    result.success(fileList)
                } catch (retryException: Exception) {
                    val errorCode = FileErrorMapper.INSTANCE.toErrorCode(retryException)
                    result.error(
                        errorCode.toString(),
                        "Failed to list directory after SAF permission: ${retryException.message}",
                        mapOf("errorCode" to errorCode)
                    )
                }
            }
        } catch (e: Exception) {
            val errorCode = FileErrorMapper.INSTANCE.toErrorCode(e)
            result.error(
                errorCode.toString(),
                "Failed to list directory: ${e.message}",
                mapOf("errorCode" to errorCode)
            )
        }
    }
}
