/*
 * Makes the same buffering and flush decisions as the plain batch collector, and also records how
 * long the first emission took to arrive after startTime. State lives in caller-owned Ref cells
 * shared with StreamDirectoryHandler.flushBatch, which here also receives flushCounter.
 */
package usbstorage

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class StreamFirstBatchCollector<T>(
    private val batchCount: Ref.IntRef,
    private val firstBatchElapsed: Ref.LongRef,
    private val startTime: Long,
    private val collected: Ref.ObjectRef<MutableList<Map<String, Any?>>>,
    private val firstItemTime: Ref.LongRef,
    private val warmupCounter: Ref.IntRef,
    private val lastFlushTime: Ref.LongRef,
    private val sizeCounter: Ref.IntRef,
    private val flushCounter: Ref.IntRef,
    private val streamKey: String,
    private val pendingCount: Ref.ObjectRef<Int>,
    private val plugin: UsbStoragePickerPlugin,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    private suspend fun collectBatch(list: List<Map<String, Any?>>) {
        // Every emission is counted, including empty lists. Only the first sets firstBatchElapsed:
        // for example, a startTime of 1000 and a first emit at 1250 record 250.
        batchCount.element++
        if (batchCount.element == 1) {
            firstBatchElapsed.element = System.currentTimeMillis() - startTime
        }
        
        // The stamp is set only on an empty buffer, so the time window measures from the oldest
        // batch still waiting.
        if (collected.element.isEmpty()) {
            firstItemTime.element = System.currentTimeMillis()
        }
        collected.element.addAll(list)
        
        // Flush on the first batch, at 150 buffered items, or 320 ms after the first buffered item
        val now = System.currentTimeMillis()
        val shouldWarmupFlush = warmupCounter.element < 1
        val shouldFlushBySize = collected.element.size >= 150
        // A zero firstItemTime means no start has been stamped, which blocks a time-based flush.
        val shouldFlushByTime = firstItemTime.element > 0 &&
                now - firstItemTime.element >= 320L

        // Warmup takes priority over size, and size over time, so at most one flush happens per
        // emission. A quiet stream holds items until the next batch.
        when {
            shouldWarmupFlush -> StreamDirectoryHandler.flushBatch(
                collected, warmupCounter, lastFlushTime, firstItemTime, sizeCounter, flushCounter, streamKey, pendingCount, plugin, "warmup"
            )
            shouldFlushBySize -> StreamDirectoryHandler.flushBatch(
                collected, warmupCounter, lastFlushTime, firstItemTime, sizeCounter, flushCounter, streamKey, pendingCount, plugin, "size_threshold"
            )
            shouldFlushByTime -> StreamDirectoryHandler.flushBatch(
                collected, warmupCounter, lastFlushTime, firstItemTime, sizeCounter, flushCounter, streamKey, pendingCount, plugin, "time_window"
            )
        }
    }
    
    override suspend fun emit(value: T) {
        // A value that is not a List throws ClassCastException here, and element types are not
        // checked.
        collectBatch(value as List<Map<String, Any?>>)
    }
}
