/*
 * Holds connection and report status and returns it as a PlusDiagnosticsSnapshot. Every method is
 * synchronized on the instance, so a snapshot never sees a half-finished update. connecting clears
 * the previous error and endpoint label, endpointAttempt then records the label being tried, and
 * failed stores its message and returns the state to DISCONNECTED. startReport fills the
 * direct-control list, and that list stays set after the report completes or is cancelled.
 */
package org.alredex.vpn.plus

class PlusDiagnostics {
    private var state = PlusDiagnosticsState.DISCONNECTED
    private var lastError: String? = null
    private var reportRunning = false
    private var lastReportEvidence: String? = null
    /**
     * Stays empty until the first startReport.
     */
    private var directControls: List<PlusDirectControlEvidence> = emptyList()
    private var selectedLocation = PlusLocation.AUTO
    private var selectedEndpointLabel: String? = null

    @Synchronized
    fun connecting() {
        lastError = null
        selectedEndpointLabel = null
        state = PlusDiagnosticsState.CONNECTING
    }

    @Synchronized
    fun connected() {
        lastError = null
        state = PlusDiagnosticsState.CONNECTED
    }

    @Synchronized
    fun disconnected() {
        // lastError is left as it is, so a failure message outlasts a later disconnect.
        state = PlusDiagnosticsState.DISCONNECTED
    }

    @Synchronized
    fun failed(message: String) {
        lastError = message
        state = PlusDiagnosticsState.DISCONNECTED
    }

    @Synchronized
    fun locationSelected(location: PlusLocation) {
        // connecting does not reset this, so the chosen location carries over to the next attempt.
        selectedLocation = location
    }

    @Synchronized
    fun endpointAttempt(label: String) {
        selectedEndpointLabel = label
    }

    @Synchronized
    fun startReport() {
        reportRunning = true
        lastReportEvidence = "Отчёт запущен"
        directControls = PlusDirectControlContract.required
    }

    @Synchronized
    fun completeReport() {
        reportRunning = false
        lastReportEvidence = "Отчёт готов"
    }

    @Synchronized
    fun cancelReport() {
        reportRunning = false
        lastReportEvidence = "Отчёт отменён"
    }

    /**
     * reportAction switches its label with reportRunning, and diagnosticsAvailable is always true.
     */
    @Synchronized
    fun snapshot(): PlusDiagnosticsSnapshot = PlusDiagnosticsSnapshot(
        state = state,
        lastError = lastError,
        diagnosticsAvailable = true,
        reportAction = if (reportRunning) "Отменить отчёт" else "Запустить отчёт",
        lastReportEvidence = lastReportEvidence,
        directControls = directControls,
        selectedLocation = selectedLocation,
        selectedEndpointLabel = selectedEndpointLabel
    )
}
