/*
 * Turns each raw file record into an entry map through manager.buildFileEntry and forwards it,
 * while adding that record's read timings into Ref cells. Several emitters can share these cells,
 * so every update runs under the manager's lock.
 */
package usbstorage

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class StatsEmitter(
    private val collector: FlowCollector<Map<String, Any?>>,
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
) : FlowCollector<SafStorageManager.RawFileMetadata> {
    override suspend fun emit(value: SafStorageManager.RawFileMetadata) {
        val (entry, timing) = manager.buildFileEntry(value, needsExifParsing)
        // Records without timing are still emitted but add nothing, so totalSize covers only timed
        // records.
        if (timing != null) {
            synchronized(manager) {
                totalTimeMs.element += timing.readTotalTimeMs
                totalSize.element += value.size
                exifTimeMs.element += timing.readExifInterfaceTimeMs
                // EXIF time is added even when it is zero, but it is counted only when positive;
                // decoder and factory figures count only when positive. For example, timings of
                // exif 0, decoder 12 and factory 0 add 12 to decoderTimeMs and 1 to decoderCount.
                if (timing.readExifInterfaceTimeMs > 0) exifCount.element++
                if (timing.readImageDecoderTimeMs > 0) {
                    decoderTimeMs.element += timing.readImageDecoderTimeMs
                    decoderCount.element++
                }
                if (timing.readBitmapFactoryTimeMs > 0) {
                    factoryTimeMs.element += timing.readBitmapFactoryTimeMs
                    factoryCount.element++
                }
            }
        }
        // Emission stays outside the synchronized block, because Kotlin does not allow a
        // suspension point inside a critical section.
        collector.emit(entry)
    }
}
