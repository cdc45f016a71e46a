/*
 * Drives three small reconnect helpers through scripted call sequences. The attempt-ownership
 * tracker hands out generations and says what to clean up; the backoff grows exponentially and
 * resets once per connection; the gate lets one reconnect loop run at a time. Each test is one
 * long sequence, so every assertion depends on the calls before it.
 */
package org.alredex.vpn.plus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlusConnectionAttemptOwnershipTest {
    @Test
    fun onlyTheNewestAttemptOwnsPublishesAndCleansUp() {
        val owner = PlusConnectionAttemptOwnership()
        // Generations count up from 1, and begin on top of a live attempt returns that attempt's
        // cleanup; destroyNative is true here because native init was recorded for 1.
        assertEquals(PlusConnectionAttemptStart(1, null), owner.begin())
        assertTrue(owner.recordNativeInitialized(1))
        assertEquals(PlusConnectionAttemptStart(2, PlusConnectionAttemptCleanup(1, destroyNative = true)), owner.begin())
        // Once superseded, attempt 1 can no longer record native init or publish; publishing also
        // needs tunnelEstablished, and invalidating a stale generation returns null.
        assertFalse(owner.owns(1))
        assertFalse(owner.recordNativeInitialized(1))
        assertFalse(owner.mayPublishConnected(1, tunnelEstablished = true))
        assertFalse(owner.mayPublishConnected(2, tunnelEstablished = false))
        assertTrue(owner.mayPublishConnected(2, tunnelEstablished = true))
        assertNull(owner.invalidate(1))
        assertTrue(owner.owns(2))

        // Invalidating the owner returns cleanup with destroyNative false, since 2 never recorded
        // native init, and leaves no active attempt, so invalidateActive then returns null.
        assertEquals(PlusConnectionAttemptCleanup(2, destroyNative = false), owner.invalidate(2))
        assertFalse(owner.owns(2))
        assertFalse(owner.recordNativeInitialized(2))
        assertNull(owner.invalidate(2))
        assertNull(owner.invalidateActive())

        assertEquals(PlusConnectionAttemptStart(3, null), owner.begin())
        assertTrue(owner.recordNativeInitialized(3))
        assertEquals(PlusConnectionAttemptCleanup(3, destroyNative = true, retainTunnel = false), owner.invalidateActive())
        assertFalse(owner.mayPublishConnected(3, tunnelEstablished = true))
        // Generations keep rising after invalidation, so a stale number never matches a new
        // attempt.
        assertEquals(4L, owner.begin().generation)
    }
}

class PlusReconnectBackoffTest {
    private fun delays(backoff: PlusReconnectBackoff, count: Int) = List(count) { backoff.nextDelayMs() }

    @Test
    fun delaysDoubleToTheCapAndResetOncePerStableConnection() {
        // BALANCED starts at 1 s and doubles, so 16 s becomes 32 s and is clipped to the 30 s cap;
        // PATIENT starts at 2 s and clips 64 s to 60 s.
        assertEquals(listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000, 30_000), delays(PlusReconnectBackoff(PlusReconnectProfile.BALANCED), 7))
        assertEquals(listOf(2_000L, 4_000, 8_000, 16_000, 32_000, 60_000, 60_000), delays(PlusReconnectBackoff(PlusReconnectProfile.PATIENT), 7))

        val backoff = PlusReconnectBackoff(PlusReconnectProfile.BALANCED)
        delays(backoff, 3)
        // After three delays the next is 8 s; 119,999 ms connected is one short of the 120 s
        // threshold, so nothing resets.
        assertFalse(backoff.maybeResetAfterConnectedFor(119_999))
        assertEquals(8_000L, backoff.nextDelayMs())
        assertTrue(backoff.maybeResetAfterConnectedFor(120_000))
        assertEquals(1_000L, backoff.nextDelayMs())
        // A reset is spent once: a longer connection still returns false and delays go on from 2 s
        // until markConnectionAttempt re-arms it, while reset() always restarts at 1 s.
        assertFalse(backoff.maybeResetAfterConnectedFor(600_000))
        assertEquals(2_000L, backoff.nextDelayMs())
        backoff.markConnectionAttempt()
        assertTrue(backoff.maybeResetAfterConnectedFor(120_000))
        assertEquals(1_000L, backoff.nextDelayMs())
        backoff.nextDelayMs()
        backoff.reset()
        assertEquals(1_000L, backoff.nextDelayMs())
    }
}

class PlusReconnectLoopGateTest {
    @Test
    fun oneLoopAtATimeAndOnlyItsOwnerFinishesIt() {
        val gate = PlusReconnectLoopGate()
        // A second start while loop 1 is active reuses it with started false; a non-owner id
        // cannot finish it.
        assertEquals(PlusReconnectLoopGate.Start(1, started = true), gate.startOrReuse())
        assertEquals(PlusReconnectLoopGate.Start(1, started = false), gate.startOrReuse())
        assertTrue(gate.owns(1))
        assertFalse(gate.finish(2))
        assertTrue(gate.hasActiveLoop())

        // stop returns the stopped id, or null when none runs, and ends ownership, so a late
        // finish(1) is refused.
        assertEquals(1L, gate.stop())
        assertFalse(gate.hasActiveLoop())
        assertFalse(gate.owns(1))
        assertFalse(gate.finish(1))
        assertNull(gate.stop())

        assertEquals(PlusReconnectLoopGate.Start(2, started = true), gate.startOrReuse())
        assertFalse(gate.finish(1))
        assertTrue(gate.finish(2))
        assertFalse(gate.hasActiveLoop())
        // Loop ids are not reused: after 2 finishes, the next loop is 3.
        assertEquals(PlusReconnectLoopGate.Start(3, started = true), gate.startOrReuse())
    }
}
