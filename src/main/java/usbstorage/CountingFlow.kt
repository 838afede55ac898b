/*
 * Wraps a flow of entry-map batches so that each batch passes through a CountingEmitter on its way
 * to the collector. Each collect builds a new emitter, but every emitter shares the same Ref cells
 * and start time. Collecting this flow again therefore keeps adding to the same counts rather than
 * starting from zero.
 */
package usbstorage

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CountingFlow(
    private val upstream: Flow<List<Map<String, Any?>>>,
    private val manager: SafStorageManager,
    private val counter: Ref.IntRef,
    private val totalCount: Ref.IntRef,
    private val startTimeMs: Long,
    private val lastReportTimeMs: Ref.LongRef,
) : Flow<List<Map<String, Any?>>> {
    override suspend fun collect(collector: FlowCollector<List<Map<String, Any?>>>) {
        upstream.collect(
                CountingEmitter(
                        collector,
                        manager,
                        counter,
                        totalCount,
                        startTimeMs,
                        lastReportTimeMs
                )
        )
    }
}
