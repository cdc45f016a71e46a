/*
 * Derives a stable tunnel address in the 10.0.0.x range from an installation id, and checks that a
 * stored string matches that exact form.
 */
package org.alredex.vpn.plus

import java.security.MessageDigest

object PlusTunnelAddress {
    private const val FIRST_HOST = 10
    private const val LAST_HOST = 250
    private const val HOST_COUNT = LAST_HOST - FIRST_HOST + 1

    // Maps the installation id onto a stable host between FIRST_HOST and LAST_HOST.
    fun fromInstallationId(installationId: String): String {
        val digest =
            MessageDigest.getInstance("SHA-256")
                .digest(installationId.toByteArray(Charsets.UTF_8))
        // The first two digest bytes form a big-endian number from 0 to 65535, and taking it
        // modulo 241 gives a slot from 0 to 240. For example, bytes 0x01 and 0x02 give 258, then
        // slot 17, then 10.0.0.27.
        val slot = ((digest[0].toInt() and 0xFF shl 8) or (digest[1].toInt() and 0xFF)) % HOST_COUNT
        return "10.0.0.${FIRST_HOST + slot}"
    }

    fun isValid(address: String): Boolean {
        val host = address.removePrefix("10.0.0.").toIntOrNull() ?: return false
        return address == "10.0.0.$host" && host in FIRST_HOST..LAST_HOST
    }
}
