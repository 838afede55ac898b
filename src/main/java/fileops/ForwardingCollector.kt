/*
 * Relays each batch of entry maps to the downstream collector unchanged.
 */
package fileops

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

private class ForwardingCollector(
    private val downstream: FlowCollector<List<Map<String, Any>>>
) : FlowCollector<List<Map<String, Any>>> {
    override suspend fun emit(value: List<Map<String, Any>>) {
        // Once the coroutine is inactive, the batch is dropped silently instead of throwing.
        if (!coroutineContext.isActive) return
        this.downstream.emit(value)
    }
}
