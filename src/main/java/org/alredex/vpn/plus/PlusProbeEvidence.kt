/*
 * Records one probe result with its outcome, layer, check time and trusted-path flag.
 */
package org.alredex.vpn.plus

data class PlusProbeEvidence(
    val outcome: PlusProbeOutcome,
    val layer: PlusProbeLayer,
    val checkedAtMs: Long,
    val trustedPath: Boolean,
)
