/*
 * Exercises the opt-in telemetry queue only through its public calls: record and acknowledge are
 * tried before and after optIn and revoke, and against the age and size limits. Every check reads
 * back through status, installationId or the JSON from deliveryPayload. The seqs helper turns a
 * payload into its list of sequence numbers, so most assertions compare plain lists. Order matters
 * inside each test, because opt-in, revoke and acknowledge change what later calls see.
 */
package org.alredex.vpn.plus

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlusFleetTelemetryStoreTest {
    /**
     * One day in milliseconds, the age window the queue keeps.
     */
    private val day = 86_400_000L
    private val store = PlusFleetTelemetryStore(RuntimeEnvironment.getApplication())

    /**
     * The !! fails the test when no payload can be built; 10 is also the batch size
     * deliveryPayload() gives without an argument, so pass 40 to see the whole queue.
     */
    private fun seqs(max: Int = 10) =
        JSONObject(store.deliveryPayload(max)!!).getJSONArray("events")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("seq") } }

    @Test
    fun optInGatesRecordingAndRevokeForgetsAll() {
        val now = System.currentTimeMillis()
        // Before opt-in, record and acknowledge leave no trace: nothing is pending, no
        // installation id exists and no payload is offered.
        store.record(PlusTelemetryEventKind.CONNECTED, atMs = now)
        store.acknowledge(5)
        assertEquals(PlusFleetTelemetryStore.LocalStatus(false, 0), store.status())
        assertNull(store.installationId())
        assertNull(store.deliveryPayload())

        store.optIn()
        val id = store.installationId()!!
        store.record(PlusTelemetryEventKind.FAILURE, PlusProbeLayer.DNS, PlusFleetVerdict.DEGRADED, now)
        // A second optIn keeps the existing id; revoke drops the id and the queue, and the next
        // optIn makes a new id and restarts numbering at 1.
        store.optIn()
        assertEquals(id, store.installationId())
        assertEquals(PlusFleetTelemetryStore.LocalStatus(true, 1), store.status())

        store.revoke()
        assertEquals(PlusFleetTelemetryStore.LocalStatus(false, 0), store.status())
        assertNull(store.installationId())
        store.optIn()
        assertNotEquals(id, store.installationId())
        store.record(PlusTelemetryEventKind.CONNECTED, atMs = now)
        assertEquals(listOf(1L), seqs())
    }

    @Test
    fun queueKeepsTheNewestFortyWithinOneDay() {
        store.optIn()
        val now = System.currentTimeMillis()
        // Neither the negative time nor the one a millisecond older than a day is kept; the event
        // a minute inside the window is kept, and it carries seq 2.
        store.record(PlusTelemetryEventKind.PROBE, atMs = -1L)
        store.record(PlusTelemetryEventKind.PROBE, atMs = now - day - 1)
        store.record(PlusTelemetryEventKind.PROBE, atMs = now - day + 60_000)
        assertEquals(1, store.status().pendingEvents)
        assertEquals(listOf(2L), seqs())
        // An event stamped a minute ahead of now is not queued either.
        store.record(PlusTelemetryEventKind.PROBE, atMs = now + 60_000)
        assertEquals(listOf(2L), seqs())

        store.revoke()
        store.optIn()
        // 45 events stamped now-99 to now-55 leave 40 pending, because the oldest five, seq 1 to
        // 5, are evicted.
        for (i in 1..45) store.record(PlusTelemetryEventKind.HEARTBEAT, atMs = now - 100 + i)
        assertEquals(40, store.status().pendingEvents)
        assertEquals((6L..45L).toList(), seqs(40))
    }

    @Test
    fun deliveryPayloadAndAcknowledge() {
        store.optIn()
        val now = System.currentTimeMillis()
        for (i in 1..12) store.record(PlusTelemetryEventKind.CONNECTING, atMs = now - 100 + i)
        store.record(PlusTelemetryEventKind.FAILURE, PlusProbeLayer.TUN, PlusFleetVerdict.BROKEN, now)
        // A batch size of 0 or 41 yields no payload.
        assertNull(store.deliveryPayload(0))
        assertNull(store.deliveryPayload(41))

        // The envelope carries schema 1, the installation id and the build's version code, here
        // 26.
        val body = JSONObject(store.deliveryPayload()!!)
        assertEquals(1, body.getInt("schema"))
        assertEquals(store.installationId(), body.getString("installation_id"))
        assertEquals(26, body.getInt("version_code"))
        assertEquals(10, body.getJSONArray("events").length())
        // Index 12 is the thirteenth event: the failure recorded last, with its kind, layer and
        // verdict written as enum names.
        val last = JSONObject(store.deliveryPayload(40)!!).getJSONArray("events").getJSONObject(12)
        assertEquals(13L, last.getLong("seq"))
        assertEquals(now, last.getLong("at"))
        assertEquals("FAILURE", last.getString("kind"))
        assertEquals("TUN", last.getString("layer"))
        assertEquals("BROKEN", last.getString("verdict"))

        // Acknowledging 10 removes seq 1 to 10 and leaves 11 to 13; a new event takes 14, and
        // acknowledging 12 then leaves 13 and 14.
        store.acknowledge(10)
        assertEquals(listOf(11L, 12L, 13L), seqs())
        store.record(PlusTelemetryEventKind.CONNECTED, atMs = now)
        store.acknowledge(12)
        assertEquals(listOf(13L, 14L), seqs())
    }
}
