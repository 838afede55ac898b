package fileops

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * A FlowCollector that counts emitted batches and total files.
 */
private class CounterCollector(
    private val fileCounter: Ref.IntRef,
    private val itemCounter: Ref.IntRef
) : FlowCollector<List<Map<String, Any>>> {
    /**
     * fileCounter counts batches, not files; itemCounter sums entries across all batches.
     */
    override suspend fun emit(value: List<Map<String, Any>>) {
        fileCounter.element++
        itemCounter.element += value.size
    }
}
