/*
 * Every call to sendSynthetic throws IllegalStateException and sends nothing to the loopback QA
 * endpoint.
 */
package org.alredex.vpn.plus

import android.content.Context

object PlusFleetQaTransport {
    private const val LOOPBACK_ENDPOINT = "http://127.0.0.1:18791/v1/events"
    private const val TOKEN_KEY = "tosha_fleet_qa_token"

    fun sendSynthetic(context: Context, recovery: Boolean): String {
        error("Fleet QA sender is unavailable outside isolated debug package")
    }
}
