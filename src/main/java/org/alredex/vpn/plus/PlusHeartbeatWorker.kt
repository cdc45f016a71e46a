/*
 * Runs a heartbeat on a daemon thread: start launches a loop that sleeps intervalMs and then calls
 * send, and close sets the stop flag and interrupts the sleep. The stopped flag also works as a
 * once-only guard, so onFailure runs at most once and never after close.
 */
package org.alredex.vpn.plus

import java.util.concurrent.atomic.AtomicBoolean

/** Calls [send] periodically on a daemon thread and reports the first failure once. */
internal class PlusHeartbeatWorker(
    private val intervalMs: Long = 30_000L,
    private val send: () -> Boolean,
    private val onFailure: () -> Unit,
) : AutoCloseable {
    private val stopped = AtomicBoolean(false)
    private val thread = Thread({
        try {
            while (!stopped.get()) {
                Thread.sleep(intervalMs)
                if (stopped.get()) return@Thread
                if (!send()) {
                    // getAndSet makes sure a close that races with a failing send suppresses
                    // onFailure.
                    if (!stopped.getAndSet(true)) onFailure()
                    return@Thread
                }
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag; an interrupt from close is not reported as a failure.
            Thread.currentThread().interrupt()
        } catch (_: Exception) {
            if (!stopped.getAndSet(true)) onFailure()
        }
    }, "tosha-plus-heartbeat").apply { isDaemon = true }

    init {
        require(intervalMs > 0L)
    }

    /**
     * A second call throws, as Thread.start allows only one start.
     */
    fun start() = thread.start()

    override fun close() {
        stopped.set(true)
        thread.interrupt()
    }
}
