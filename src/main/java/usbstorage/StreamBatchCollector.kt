/*
 * Buffers list batches from a directory stream and hands them to StreamDirectoryHandler.flushBatch
 * when a flush condition holds. The counters, timestamps and buffer are Ref cells owned by the
 * caller, so each emit reads and changes state shared with the flush routine.
 */
package usbstorage

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class StreamBatchCollector<T>(
    private val batchCount: Ref.IntRef,
    private val collected: Ref.ObjectRef<MutableList<Map<String, Any?>>>,
    private val firstItemTime: Ref.LongRef,
    private val warmupCounter: Ref.IntRef,
    private val lastFlushTime: Ref.LongRef,
    private val sizeCounter: Ref.IntRef,
    private val streamKey: String,
    private val pendingCount: Ref.ObjectRef<Int>,
    private val plugin: UsbStoragePickerPlugin,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // Every emission is counted, including empty lists. A value that is not a List throws
        // ClassCastException at the cast below.
        batchCount.element++
        val list = value as List<Map<String, Any?>>

        // The time is stamped only when the buffer is empty, so the 320 ms window starts at the
        // emit that began the current buffer.
        if (collected.element.isEmpty()) {
            firstItemTime.element = System.currentTimeMillis()
        }
        collected.element.addAll(list)

        // Flush on the first batch, at 150 buffered items, or 320 ms after the first buffered item
        val now = System.currentTimeMillis()
        val shouldWarmupFlush = warmupCounter.element < 1
        val shouldFlushBySize = collected.element.size >= 150
        val shouldFlushByTime = firstItemTime.element > 0 &&
                now - firstItemTime.element >= 320L

        // Only the first true case runs, so at most one flush happens per emit. For example, after
        // warmup, 100 buffered items plus 60 new ones make 160, which flushes as size_threshold.
        // Time is checked only on emit, so items wait for the next batch.
        when {
            shouldWarmupFlush -> StreamDirectoryHandler.flushBatch(
                collected, warmupCounter, lastFlushTime, firstItemTime, sizeCounter, streamKey, pendingCount, plugin, "warmup"
            )
            shouldFlushBySize -> StreamDirectoryHandler.flushBatch(
                collected, warmupCounter, lastFlushTime, firstItemTime, sizeCounter, streamKey, pendingCount, plugin, "size_threshold"
            )
            shouldFlushByTime -> StreamDirectoryHandler.flushBatch(
                collected, warmupCounter, lastFlushTime, firstItemTime, sizeCounter, streamKey, pendingCount, plugin, "time_window"
            )
        }
    }
}
