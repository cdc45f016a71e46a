/*
 * Handles a QA button click by disabling the button, sending a synthetic fleet event on a named
 * background thread and posting PASS or FAIL back on the UI thread. The Ref holders are shared
 * mutable cells, so the button and the next-mode flag stay in step across clicks.
 */
package org.alredex.vpn.plus

import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

// Sends a synthetic fleet QA event off the main thread, alternating between failure and recovery reports.
private class QaUploadClickListener(
    private val qaButton: Ref.ObjectRef<Button>,
    private val activity: DiagnosticsActivity,
    private val recoveryNext: Ref.BooleanRef,
    private val qaStatus: TextView,
) : (View) -> Unit {
    override fun invoke(view: View) {
        qaButton.element.isEnabled = false
        // The mode is read before the thread starts, so the upload uses the value from the moment
        // of the click.
        val recovery = recoveryNext.element
        thread(name = "tosha-fleet-qa-upload") {
            runQaUpload(activity, recovery, qaStatus, qaButton, recoveryNext)
        }
    }

    private fun runQaUpload(activity: DiagnosticsActivity, recovery: Boolean, qaStatus: TextView, qaButton: Ref.ObjectRef<Button>, recoveryNext: Ref.BooleanRef) {
        // Any exception is caught here, so the thread still reaches the UI update and the button
        // is enabled again.
        val result = runCatching {
            PlusFleetQaTransport.sendSynthetic(
                activity.applicationContext,
                recovery,
            )
        }
        val message = result.fold(
            onSuccess = { "PASS: $it" },
            onFailure = { "FAIL: ${it.javaClass.simpleName}" },
        )
        activity.runOnUiThread {
            qaStatus.text = message
            qaButton.element.isEnabled = true
            // Only a PASS flips the mode; after a FAIL, the next click retries the same report
            // type.
            if (message.startsWith("PASS")) {
                recoveryNext.element = !recovery
                qaButton.element.text = if (recoveryNext.element) "QA: восстановление" else "QA: отправить сбой"
            }
        }
    }
}
