/*
 * Counts flow emissions instead of keeping them: each emitted list adds one to countRef and its
 * size to sizeRef, and the caller reads both totals from the shared refs.
 */
package usbstorage

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class CountingCollector(
        private val countRef: Ref.IntRef,
        private val sizeRef: Ref.IntRef
    ) : FlowCollector<List<Map<String, Any?>>> {
        suspend fun countEmitted(batch: List<Map<String, Any?>>) {
            countRef.element += 1
            sizeRef.element += batch.size
        }

        override suspend fun emit(value: List<Map<String, Any?>>) {
            countEmitted(value)
        }
    }
