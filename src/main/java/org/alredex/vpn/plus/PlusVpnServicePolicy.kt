/*
 * Intent action strings for starting, stopping and reconfiguring the VPN service, plus a constant
 * policy flag.
 */
package org.alredex.vpn.plus

object PlusVpnServicePolicy {
    const val ACTION_START = "org.alredex.vpn.plus.START"
    const val ACTION_STOP = "org.alredex.vpn.plus.STOP"
    const val ACTION_RECONFIGURE = "org.alredex.vpn.plus.RECONFIGURE"

    fun neverReadsLegacyStorage(): Boolean = true
}
