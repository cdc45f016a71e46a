package org.alredex.vpn.plus

/**
 * A fleet-health verdict with the layer it points at; finishedAtMs is set only for current probe
 * evidence.
 */
data class PlusFleetAssessment(
    val verdict: PlusFleetVerdict,
    val layer: PlusProbeLayer,
    val finishedAtMs: Long?,
) {
    /**
     * User-facing text of the verdict.
     */
    val label: String
        get() = when (verdict) {
            PlusFleetVerdict.HEALTHY -> "Работает"
            PlusFleetVerdict.DEGRADED -> "С перебоями"
            PlusFleetVerdict.BROKEN -> "Не работает"
            PlusFleetVerdict.UNKNOWN -> "Не проверено"
        }
}
