/*
 * Forwards one log entry to Dart as a "log" channel call, or skips it without a channel.
 */
package usbstorage

internal class LogToEngineCoroutine(
    private val plugin: UsbStoragePickerPlugin,
    private val level: String,
    private val tag: String,
    private val message: String
) {
    fun run() {
        plugin.methodChannel?.invokeMethod("log", mapOf("level" to level, "tag" to tag, "message" to message))
    }
}
