/*
 * Copy of PlusDiagnostics fields taken at one moment; later updates do not change a snapshot
 * already taken.
 */
package org.alredex.vpn.plus

data class PlusDiagnosticsSnapshot(
    val state: PlusDiagnosticsState,
    val lastError: String?,
    val diagnosticsAvailable: Boolean,
    val reportAction: String,
    val lastReportEvidence: String?,
    val directControls: List<PlusDirectControlEvidence>,
    val selectedLocation: PlusLocation,
    val selectedEndpointLabel: String?
)
