/*
 * Wraps a flow of raw file records so that collecting it yields entry maps, with read-timing
 * totals gathered as a side effect. It holds no state of its own. Each collect builds a new
 * StatsEmitter that shares the same Ref cells, so collecting twice adds to the same totals twice.
 */
package usbstorage

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatsFlow(
    private val upstream: Flow<SafStorageManager.RawFileMetadata>,
    private val manager: SafStorageManager,
    private val needsExifParsing: Boolean,
    private val totalTimeMs: Ref.LongRef,
    private val totalSize: Ref.LongRef,
    private val exifTimeMs: Ref.LongRef,
    private val exifCount: Ref.IntRef,
    private val decoderTimeMs: Ref.LongRef,
    private val decoderCount: Ref.IntRef,
    private val factoryTimeMs: Ref.LongRef,
    private val factoryCount: Ref.IntRef,
) : Flow<Map<String, Any?>> {
    /**
     * Records reach the collector in upstream order, each one converted by StatsEmitter.emit just
     * before it is passed on.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, Any?>>) {
        upstream.collect(
                StatsEmitter(
                        collector,
                        manager,
                        needsExifParsing,
                        totalTimeMs,
                        totalSize,
                        exifTimeMs,
                        exifCount,
                        decoderTimeMs,
                        decoderCount,
                        factoryTimeMs,
                        factoryCount
                )
        )
    }
}
