/*
 * Forwards each batch of entry maps unchanged to the wrapped collector, after numbering the batch
 * and adding its size to a running total held in Ref cells shared with other emitters.
 */
package usbstorage

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class CountingEmitter(
    private val collector: FlowCollector<List<Map<String, Any?>>>,
    private val manager: SafStorageManager,
    private val counter: Ref.IntRef,
    private val totalCount: Ref.IntRef,
    private val startTimeMs: Long,
    private val lastReportTimeMs: Ref.LongRef,
) : FlowCollector<List<Map<String, Any?>>> {
    override suspend fun emit(value: List<Map<String, Any?>>) {
        var batchNumber = 0
        // Both updates happen under the manager's lock, so concurrent emitters get distinct batch
        // numbers; for example, counter 2 becomes 3 and a 50-entry batch adds 50 to the total.
        synchronized(manager) {
            batchNumber = ++counter.element
            totalCount.element += value.size
        }
        SafStorageManager.touchTimestamp(startTimeMs, lastReportTimeMs, batchNumber, value.size)
        collector.emit(value)
    }
}
