/*
 * One recorded telemetry entry, ordered by a per-queue sequence number.
 */
package org.alredex.vpn.plus

data class PlusTelemetryEvent(
    val sequence: Long,
    val atMs: Long,
    val kind: PlusTelemetryEventKind,
    val layer: PlusProbeLayer,
    val verdict: PlusFleetVerdict,
)
