/*
 * Regroups a source flow into lists sent to a producer channel. A chunk is sent when it reaches
 * chunkSize items, when items have waited a full timeout since the last send, or when the source
 * completes. The collector and a launched timer coroutine share one buffer and one last-send
 * timestamp. A single mutex guards both, so no value is added while a flush is running.
 */
package usbstorage

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

class TimedChunkedFlow<T>(
    private val chunkSize: Int,
    private val timeout: Long,
    private val source: Flow<T>
) {
    private inner class ChunkCollector(
        private val mutex: Mutex,
        private val buffer: MutableList<T>,
        private val channel: ProducerScope<List<T>>,
        private val timerState: Ref.LongRef
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            mutex.withLock {
                buffer.add(value)

                if (buffer.size >= chunkSize) {
                    // toList copies the buffer so the clear below does not empty the sent chunk.
                    // The send can suspend while the mutex is held, which also holds off the
                    // timer.
                    channel.send(buffer.toList())
                    buffer.clear()
                    timerState.element = System.currentTimeMillis()
                }
            }
        }
    }

    suspend fun run(channel: ProducerScope<List<T>>) {
        require(chunkSize > 0) { "Chunk size must be positive" }
        require(timeout > 0) { "Timeout must be positive" }

        val buffer = mutableListOf<T>()
        val mutex = Mutex()
        val timerState = Ref.LongRef().apply { element = System.currentTimeMillis() }

        // Flushes a partial chunk once no chunk has been sent for the whole timeout
        val timerJob = channel.launch {
            while(isActive) {
                delay(timeout)

                mutex.withLock {
                    if(buffer.isNotEmpty()) {
                        val currentTime = System.currentTimeMillis()

                        // The timer wakes once per timeout, so a send in mid-interval pushes the
                        // flush back. With timeout 1000 and a full chunk sent at 600, the check at
                        // 1000 sees only 400 elapsed, and the flush waits until 2000.
                        if(currentTime - timerState.element >= timeout) {
                            channel.send(buffer.toList())
                            buffer.clear()
                            timerState.element = currentTime
                        }
                    }
                }
            }
        }

        try {
            val chunkCollector = ChunkCollector(
                mutex = mutex,
                buffer = buffer,
                channel = channel,
                timerState = timerState
            )
            source.collect(chunkCollector)

            // Sends whatever is left after the source completes
            mutex.withLock {
                if(buffer.isNotEmpty()) {
                    channel.send(buffer.toList())
                    buffer.clear()
                }
            }
        }
        finally {
            // Stops the timer whether the source completes, fails or is cancelled, so it cannot
            // send after run returns.
            timerJob.cancel()
        }
    }
}
