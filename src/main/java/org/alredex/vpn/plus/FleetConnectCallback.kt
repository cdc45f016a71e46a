/*
 * Reports the result of a support connection attempt. On the UI thread it refreshes the fleet
 * telemetry display, then shows a dialog whose message depends on the connected flag.
 */
package org.alredex.vpn.plus

import android.app.AlertDialog
import kotlin.jvm.internal.Lambda

internal class FleetConnectCallback(private val activity: SettingsActivity) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        activity.runOnUiThread {
            // The result can arrive after the activity has started closing; in that case neither
            // the render nor the dialog happens.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            activity.renderFleetTelemetry()
            AlertDialog.Builder(activity)
                .setMessage(
                    if (connected) {
                        "Поддержка подключена"
                    } else {
                        "Не получилось подключить. Проверьте код или сеть."
                    }
                )
                .setPositiveButton("ОК", null)
                .show()
        }
    }
}
