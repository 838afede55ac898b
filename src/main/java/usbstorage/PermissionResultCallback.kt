/*
 * Resumes the waiting coroutine with the grant result only while it is active, so calls after
 * cancellation or resumption are ignored.
 */
package usbstorage

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class PermissionResultCallback(
    private val continuation: CancellableContinuation<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (continuation.isActive) {
            continuation.resume(granted)
        }
    }
}
