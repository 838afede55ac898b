/*
 * Logs a listing failure under the SafStorageManager tag and rethrows the same throwable; the body
 * matches ListDirectoryErrorHandler line for line.
 */
package usbstorage

import kotlinx.coroutines.flow.FlowCollector

class ListDirectoryFallbackErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<List<Map<String, Any?>>>,
        cause: Throwable
    ) {
        PhotoPickerLog.instance.errorWithThrowable(
                "SafStorageManager",
                "listDirectoryStream error: ${cause.message}",
                cause
        )
        throw cause
    }
}
