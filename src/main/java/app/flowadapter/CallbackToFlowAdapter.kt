/*
 * Bridges a Kotlin Flow to an androidx Consumer: connect launches a coroutine on the given
 * executor that collects the flow and hands each value to the consumer, and disconnect cancels it.
 * A lock-guarded map keyed by consumer keeps at most one job per consumer.
 */
package app.flowadapter

import androidx.core.util.Consumer
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Flow是响应式流；Callback是回调
 * 靠着job管理，实现每个消费者同时只有一个收集Flow的任务
 *
 * 适配器把flow发送的数据内容交给消费者接收。
 */
class CallbackToFlowAdapter {

    private val lock = ReentrantLock()
    /**
     * Entries stay until disconnect, even after the flow completes, so a later connect with the
     * same consumer does nothing.
     */
    private val jobs = mutableMapOf<Consumer<*>, Job>()

    fun <T> connect(
        executor: Executor,
        consumer: Consumer<T>,
        flow: Flow<T>
    ) {
        //线程安全控制，消费者作为任务的Key
        lock.lock()
        try {
            //避免重复注册监听
            if (jobs[consumer] == null) {
                //在executor上调度的协程作用域
                val coroutineScope = CoroutineScope(executor.asCoroutineDispatcher())

                //协程任务，在executor上运行
                jobs[consumer] = coroutineScope.launch {

                    //启动收集
                    flow.collect {
                        consumer.accept(it)
                    }
                }
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * 断开链接
     *
     * @param consumer 消费者
     */
    fun disconnect(consumer: Consumer<*>) {
        lock.lock()
        try {
            //先取消再移除
            jobs[consumer]?.cancel()
            jobs.remove(consumer)
        } finally {
            lock.unlock()
        }
    }
}
