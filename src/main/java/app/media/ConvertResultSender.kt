/*
 * Sends a conversion's boolean outcome to a Flutter method-channel result as its success value.
 */
package app.media

import io.flutter.plugin.common.MethodChannel

internal class ConvertResultSender(
    private val result: MethodChannel.Result,
    private val success: Boolean
) {
    fun send() {
        result.success(success)
    }
}
