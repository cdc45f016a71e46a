/*
 * Checks two pieces of health logic. PlusFailureCategory.fromMessage sorts recorded failure texts
 * into probe layers. PlusFleetHealth.evaluate combines a diagnostics snapshot with optional probe
 * evidence to produce a verdict, a layer and the evidence time. A recorded error takes precedence
 * over any probe, and otherwise only fresh, trusted evidence can move the verdict away from
 * UNKNOWN.
 */
package org.alredex.vpn.plus

import org.junit.Assert.assertEquals
import org.junit.Test

class PlusFleetHealthTest {
    private val now = 10_000_000L
    private val ttl = PlusFleetHealth.PROBE_TTL_MS

    private fun snapshot(state: PlusDiagnosticsState, error: String? = null) =
        PlusDiagnosticsSnapshot(state, error, true, "", null, emptyList(), PlusLocation.AUTO, null)

    /**
     * The snapshot here is always CONNECTED, so only the probe's outcome, layer, time and trust
     * vary.
     */
    private fun eval(
        outcome: PlusProbeOutcome,
        layer: PlusProbeLayer = PlusProbeLayer.TARGET,
        at: Long = now,
        trusted: Boolean = true,
    ) = PlusFleetHealth.evaluate(
        snapshot(PlusDiagnosticsState.CONNECTED),
        PlusProbeEvidence(outcome, layer, at, trusted),
        now,
    )

    @Test
    fun recordedFailureTextsMapToTheirLayer() {
        // Combined texts resolve to the layer of their strongest part: "resolve failed ... | ...
        // closed: 1006" maps to DNS, although "closed" on its own maps to TRANSPORT.
        val cases = mapOf(
            "endpoint cloudflare-pinned resolve failed: unknown" to PlusProbeLayer.DNS,
            "network wlan0; endpoint a resolve failed: x | endpoint b closed: 1006" to PlusProbeLayer.DNS,
            "non-VPN network unavailable" to PlusProbeLayer.TRANSPORT,
            "endpoint cloudflare-dns failed: transport failure" to PlusProbeLayer.TRANSPORT,
            "endpoint cloudflare-dns closed: 1001" to PlusProbeLayer.TRANSPORT,
            "keepalive send failed" to PlusProbeLayer.TRANSPORT,
            "endpoint a: native initialization failed" to PlusProbeLayer.HANDSHAKE,
            "server hello rejected" to PlusProbeLayer.HANDSHAKE,
            "network wlan0; endpoint a handshake timed out" to PlusProbeLayer.HANDSHAKE,
            "Доступ к VPN не выдан" to PlusProbeLayer.TUN,
            "tunnel configuration rejected" to PlusProbeLayer.TUN,
            "tunnel establishment failed" to PlusProbeLayer.TUN,
            "tunnel forwarding stopped" to PlusProbeLayer.TUN,
            "location selection rejected" to PlusProbeLayer.ROUTE,
            "no hardened targets for location NETHERLANDS" to PlusProbeLayer.ROUTE,
            "Smart Routing: no supported installed applications" to PlusProbeLayer.ROUTE,
            "Для режима «Только через VPN» выберите хотя бы одно установленное приложение." to PlusProbeLayer.ROUTE,
            "split snapshot rejected" to PlusProbeLayer.ROUTE,
            "недопустимый CIDR" to PlusProbeLayer.ROUTE,
            "нет безопасных маршрутов для ToshaVPN" to PlusProbeLayer.ROUTE,
            "something else" to PlusProbeLayer.UNKNOWN,
        )
        // The text is passed as the assertion message, so a failure names the case that broke.
        for ((text, layer) in cases) assertEquals(text, layer, PlusFailureCategory.fromMessage(text))
        assertEquals(PlusProbeLayer.UNKNOWN, PlusFailureCategory.fromMessage(null))
    }

    @Test
    fun evaluateWeighsStateAndProbeEvidence() {
        // A disconnected snapshot carrying an error is DEGRADED on that error's layer, with no
        // time, even though a passing probe is supplied.
        val failed = snapshot(PlusDiagnosticsState.DISCONNECTED, "keepalive send failed")
        val probe = PlusProbeEvidence(PlusProbeOutcome.PASS, PlusProbeLayer.TARGET, now, true)
        assertEquals(
            PlusFleetAssessment(PlusFleetVerdict.DEGRADED, PlusProbeLayer.TRANSPORT, null),
            PlusFleetHealth.evaluate(failed, probe, now),
        )
        // When there is no error and no connection, or a connection but no probe, the result is
        // UNKNOWN with a null time.
        val unknown = PlusFleetAssessment(PlusFleetVerdict.UNKNOWN, PlusProbeLayer.UNKNOWN, null)
        assertEquals(unknown, PlusFleetHealth.evaluate(snapshot(PlusDiagnosticsState.DISCONNECTED), probe, now))
        assertEquals(unknown, PlusFleetHealth.evaluate(snapshot(PlusDiagnosticsState.CONNECTING), probe, now))
        assertEquals(unknown, PlusFleetHealth.evaluate(snapshot(PlusDiagnosticsState.CONNECTED), null, now))

        // Evidence that is exactly ttl old still counts, and the result carries the probe's own
        // time; one millisecond older, or any time in the future, gives UNKNOWN.
        assertEquals(
            PlusFleetAssessment(PlusFleetVerdict.HEALTHY, PlusProbeLayer.TARGET, now - ttl),
            eval(PlusProbeOutcome.PASS, at = now - ttl),
        )
        assertEquals(
            PlusFleetAssessment(PlusFleetVerdict.BROKEN, PlusProbeLayer.HANDSHAKE, now),
            eval(PlusProbeOutcome.FAIL, PlusProbeLayer.HANDSHAKE),
        )
        assertEquals(unknown, eval(PlusProbeOutcome.PASS, at = now - ttl - 1))
        assertEquals(unknown, eval(PlusProbeOutcome.PASS, at = now + 1))
        // Untrusted evidence is ignored whether it passes or fails, a PASS counts only on the
        // TARGET layer, and SKIPPED never decides.
        assertEquals(unknown, eval(PlusProbeOutcome.PASS, trusted = false))
        assertEquals(unknown, eval(PlusProbeOutcome.FAIL, PlusProbeLayer.DNS, trusted = false))
        assertEquals(unknown, eval(PlusProbeOutcome.PASS, PlusProbeLayer.TRANSPORT))
        assertEquals(unknown, eval(PlusProbeOutcome.SKIPPED))
    }
}
