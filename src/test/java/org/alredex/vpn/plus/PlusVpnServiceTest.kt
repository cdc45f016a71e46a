/*
 * Starts PlusVpnService under Robolectric, where bringing up the tunnel fails, and checks what the
 * service leaves behind. That is the error in the process-wide diagnostics store, one live
 * reconnect thread and the foreground notification. Stopping must end the thread, remove the
 * notification and stop the service with the last start id. The @After step destroys every started
 * service and joins its threads, so later tests start without a running loop.
 */
package org.alredex.vpn.plus

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlusVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One store is shared by the whole process, so each test resets it first.
     */
    private val diagnostics = PlusDiagnosticsStore.current
    private val services = mutableListOf<PlusVpnService>()

    @Before
    fun resetDiagnostics() {
        diagnostics.connecting()
        diagnostics.disconnected()
    }

    @After
    fun stopLoops() {
        services.forEach { it.onDestroy() }
        loopThreads().forEach { it.join(10_000) }
    }

    @Test
    fun startKeepsRetryingInForegroundUntilStop() {
        val service = start()
        // The first failure comes from app routing because no supported app is installed; the
        // thread then sleeps in backoff while the state stays DISCONNECTED.
        assertEquals("Smart Routing: no supported installed applications", awaitError())
        assertEquals(PlusDiagnosticsState.DISCONNECTED, diagnostics.snapshot().state)
        assertEquals(1, loopThreads().size)
        assertEquals(listOf("Подключение Tosha VPN Plus"), notificationTexts())

        // STOP with start id 2 ends the loop and the notification, and stopSelf receives that id.
        service.onStartCommand(Intent("org.alredex.vpn.plus.STOP"), 0, 2)
        loopThreads().forEach { it.join(10_000) }
        assertEquals(emptyList<Thread>(), loopThreads())
        assertEquals(PlusDiagnosticsState.DISCONNECTED, diagnostics.snapshot().state)
        assertEquals(emptyList<String>(), notificationTexts())
        assertEquals(2, shadowOf(service).stopSelfId)

        val before = diagnostics.snapshot()
        // RECONFIGURE on a stopped service changes nothing: no new state, notification or thread.
        service.onStartCommand(Intent("org.alredex.vpn.plus.RECONFIGURE"), 0, 3)
        assertEquals(before, diagnostics.snapshot())
        assertEquals(emptyList<String>(), notificationTexts())
        assertEquals(emptyList<Thread>(), loopThreads())
    }

    @Test
    fun withSmartRoutingOffTheSplitSnapshotDecides() {
        // With smart routing off, the failure comes from the split snapshot check instead.
        PlusSmartRoutingStore(app).run { save(load().copy(enabled = false)) }
        start()
        assertEquals("snapshot должен быть каноническим JSON", awaitError())
    }

    private fun start(): PlusVpnService =
        Robolectric.buildService(PlusVpnService::class.java, Intent("org.alredex.vpn.plus.START"))
            .create().startCommand(0, 1).get().also { services += it }

    /** The first recorded failure, once the loop has gone on to its backoff sleep. */
    private fun awaitError(): String? {
        // Keeps the first error seen and returns once every loop thread is TIMED_WAITING, that is,
        // sleeping in backoff. With no loop thread, all() is true, so the error alone ends the
        // wait. The main looper is idled on each pass so posted work runs, and after 10 s the
        // result is null.
        val deadline = System.currentTimeMillis() + 10_000
        var error: String? = null
        while (System.currentTimeMillis() < deadline) {
            error = error ?: diagnostics.snapshot().lastError
            if (error != null && loopThreads().all { it.state == Thread.State.TIMED_WAITING }) return error
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return null
    }

    /**
     * Reconnect loop threads are found by their name.
     */
    private fun loopThreads(): List<Thread> =
        Thread.getAllStackTraces().keys.filter { it.name == "tosha-plus-reconnect" && it.isAlive }

    private fun notificationTexts(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
}
