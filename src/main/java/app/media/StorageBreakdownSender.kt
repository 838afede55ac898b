/*
 * Replies to a Flutter method-channel result with a map, discarding any exception the reply
 * throws.
 */
package app.media

import io.flutter.plugin.common.MethodChannel

internal class StorageBreakdownSender(
    private val result: MethodChannel.Result,
    private val data: Map<String, Any>
) {
    fun send() {
        runCatching { result.success(data) }
    }
}
