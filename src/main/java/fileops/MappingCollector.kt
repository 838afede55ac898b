/*
 * Turns each batch of files into entry maps through the manager's describeFile and forwards them
 * downstream, skipping batches once the coroutine is inactive.
 */
package fileops

import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

private class MappingCollector(
    private val downstream: FlowCollector<List<Map<String, Any>>>,
    private val manager: FileOperationManager,
    private val filter: FileFilter
) : FlowCollector<List<File>> {
    override suspend fun emit(value: List<File>) {
        if (!coroutineContext.isActive) return
        // Whether EXIF data is extracted follows the filter's skip flag.
        val mapped = value.map { manager.describeFile(it, filter.isSkipExifExtractionFlag) }
        this.downstream.emit(mapped)
    }
}
