/*
 * Holds a suspending invoke that takes a batch collector and emits nothing.
 */
package usbstorage

import kotlinx.coroutines.flow.FlowCollector

class ListDirectoryStreamLambda {
    suspend operator fun invoke(collector: FlowCollector<List<Map<String, Any?>>>) {
    }
}
