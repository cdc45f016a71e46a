/*
 * Carries one installation through the whole fleet path with real HTTP: a validated network,
 * telemetry opt-in, a failed connect attempt that queues events, enrollment with an invitation
 * read from a file, delivery of the queue, and revocation. The order matters, because events are
 * queued only after opt-in, delivery follows enrollment, and the checks after revoke reuse the
 * installation id read once enrollment has finished. The server at fleet.example is queried
 * through its state endpoint to confirm what arrived. Asynchronous steps are awaited either
 * through a latch or through waitFor, which also idles the main looper so that work posted to it
 * runs.
 */
package org.alredex.vpn.plus

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Telemetry opt-in, support enrollment, delivery and revocation against the fleet stand-in
 * (stubs/standin.py, started by stubs/run.sh).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlusFleetDeliveryTest.JvmNetwork::class])
class PlusFleetDeliveryTest {
    /** The host's Network can't open a URL; this one opens it with the JVM. */
    @Implements(Network::class)
    class JvmNetwork : ShadowNetwork() {
        /**
         * Code that opens URLs through a chosen Network falls back to the JVM's own URL handling
         * here, so requests actually reach the server.
         */
        @Implementation
        fun openConnection(url: URL): URLConnection = url.openConnection()
    }

    /**
     * These stores are built on the same application context the code under test uses, so they see
     * its saved state.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val telemetry = PlusFleetTelemetryStore(app)
    private val credentials = PlusFleetCredentialStore(app)

    @Test
    fun enrolledInstallationDeliversItsEventsAndIsDeletedOnRevoke() {
        validatedNetwork()
        telemetry.optIn()
        connectAttempt()
        val queued = telemetry.status().pendingEvents
        // One failed attempt queues at least CONNECTING, FAILURE and DISCONNECTED; the exact count
        // is kept so that lost or duplicated deliveries can be detected later.
        assertTrue(queued >= 3)

        var shortCode: Boolean? = null
        // The too-short invitation is rejected synchronously: the callback has already received
        // false by the time enroll returns.
        PlusFleetDelivery.enroll(app, "short", { shortCode = it })
        assertEquals(false, shortCode)

        val enrolled = CountDownLatch(1)
        var result = false
        // The callback may run on another thread, so the latch waits for it for up to ten seconds
        // before the result is read.
        PlusFleetDelivery.enroll(app, File("target/stubs/invitations").readLines().first(), {
            result = it
            enrolled.countDown()
        })
        assertTrue(enrolled.await(10, TimeUnit.SECONDS))
        assertTrue(result)
        assertTrue(credentials.isEnrolled)

        // The enrollment's first delivery sends the queue; the stand-in's ack empties it.
        val id = telemetry.installationId()!!
        waitFor { telemetry.status().pendingEvents == 0 }
        val kinds = standIn(id).getJSONArray("events").let { events ->
            (0 until events.length()).map { events.getJSONObject(it).getString("kind") }
        }
        // The server must hold exactly as many events as were queued, with no losses or
        // duplicates.
        assertEquals(queued, kinds.size)
        assertTrue(kinds.containsAll(listOf("CONNECTING", "FAILURE", "DISCONNECTED")))

        // Revocation is asynchronous: the test polls until the local credentials are gone, then
        // checks that the server dropped the enrollment and that opt-in was cleared.
        PlusFleetDelivery.revoke(app)
        waitFor { !credentials.hasCredentials() }
        assertFalse(standIn(id).getBoolean("enrolled"))
        assertFalse(telemetry.status().optedIn)
    }

    /** Adds a validated Wi-Fi network, made while this test's Network shadow is in force. */
    private fun validatedNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(100)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The network is registered through both NetworkInfo and NetworkCapabilities, so callers
        // using either API see a connected Wi-Fi network with internet access that has been
        // validated.
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
    }

    /** One connect attempt of the service while opted in: it fails, and the user stops it. */
    private fun connectAttempt() {
        // The store is set to CONNECTING before START, matching the state a tap on the main screen
        // produces.
        PlusDiagnosticsStore.current.connecting()
        val service = Robolectric.buildService(PlusVpnService::class.java).create().get()
        service.onStartCommand(Intent("org.alredex.vpn.plus.START"), 0, 1)
        // A non-null lastError marks the attempt as failed; STOP then goes out with a new start
        // id.
        waitFor { PlusDiagnosticsStore.current.snapshot().lastError != null }
        service.onStartCommand(Intent("org.alredex.vpn.plus.STOP"), 0, 2)
    }

    private fun standIn(id: String): JSONObject =
        JSONObject(URL("https://fleet.example/fleet-health/_stub/state?installation_id=$id").readText())

    /**
     * Checks the condition first, so a condition that already holds returns at once; otherwise it
     * idles the main looper, sleeps for 50 ms and gives up with "timed out" after 15 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
