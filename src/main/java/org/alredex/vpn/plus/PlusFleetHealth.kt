/*
 * Reduces a diagnostics snapshot and an optional probe result to a fleet verdict, the layer it
 * applies to and when the probe finished. A disconnect with an error is degraded, any other
 * non-connected state is unknown, and a connected tunnel is judged only from a probe that is
 * current.
 */
package org.alredex.vpn.plus

object PlusFleetHealth {
    // Probe evidence older than five minutes is stale.
    const val PROBE_TTL_MS = 5 * 60_000L

    fun evaluate(
        snapshot: PlusDiagnosticsSnapshot,
        probe: PlusProbeEvidence?,
        nowMs: Long,
    ): PlusFleetAssessment {
        // A disconnect with an error is degraded, categorized by the error message.
        if (snapshot.lastError != null && snapshot.state == PlusDiagnosticsState.DISCONNECTED) {
            return PlusFleetAssessment(
                PlusFleetVerdict.DEGRADED,
                PlusFailureCategory.fromMessage(snapshot.lastError),
                null,
            )
        }
        // This includes a disconnect with no error recorded.
        if (snapshot.state != PlusDiagnosticsState.CONNECTED) {
            return PlusFleetAssessment(PlusFleetVerdict.UNKNOWN, PlusProbeLayer.UNKNOWN, null)
        }

        // Current means trusted, not dated in the future and at most 300 000 ms old, e.g. checked
        // at 1 000 000 stays current up to 1 300 000; a PASS counts only at the TARGET layer,
        // while a FAIL counts at any layer.
        val current =
            probe != null &&
                probe.trustedPath &&
                probe.checkedAtMs <= nowMs &&
                nowMs - probe.checkedAtMs <= PROBE_TTL_MS &&
                probe.outcome != PlusProbeOutcome.SKIPPED &&
                (probe.outcome != PlusProbeOutcome.PASS || probe.layer == PlusProbeLayer.TARGET)
        val (verdict, layer, finishedAt) = when {
            probe == null || !current -> {
                Triple(PlusFleetVerdict.UNKNOWN, PlusProbeLayer.UNKNOWN, null)
            }

            else -> when (probe.outcome) {
                PlusProbeOutcome.PASS -> Triple(PlusFleetVerdict.HEALTHY, probe.layer, probe.checkedAtMs)

                PlusProbeOutcome.FAIL -> Triple(PlusFleetVerdict.BROKEN, probe.layer, probe.checkedAtMs)

                // Unreachable, since current already excludes SKIPPED, but it keeps the when
                // exhaustive.
                PlusProbeOutcome.SKIPPED -> Triple(PlusFleetVerdict.UNKNOWN, PlusProbeLayer.UNKNOWN, null)
            }
        }
        return PlusFleetAssessment(verdict, layer, finishedAt)
    }
}
