/*
 * Validates the inputs and replies of fleet enrollment: invitation tickets, server origins, client
 * secrets and the server's acknowledgement, and builds the enrollment JSON. Delivery checks
 * validOrigin before every request and uses newSecret, payload and validAck during enroll.
 */
package org.alredex.vpn.plus

import java.net.URI
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import kotlin.text.Regex
import okio.ByteString
import org.json.JSONObject

object PlusFleetEnrollmentPolicy {
    /**
     * matches needs the whole string to fit, so a ticket is 40 to 128 letters, digits, underscores
     * or hyphens.
     */
    private val inviteRegex = Regex("[A-Za-z0-9_-]{40,128}")
    private val domainRegex = Regex("[A-Za-z0-9.-]+")

    fun validTicket(value: String): Boolean = inviteRegex.matches(value)

    // Accepts https origins on the default port, or the loopback QA origin when localQa is set.
    fun validOrigin(origin: String, localQa: Boolean = false): Boolean {
        val uri = runCatching { URI(origin) }.getOrElse { return false }
        // User info, query, fragment or a missing host fail any origin.
        if (uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null || uri.host.isNullOrEmpty()) {
            return false
        }
        if (
            localQa &&
            uri.scheme == "http" &&
            uri.host == "127.0.0.1" &&
            uri.port == 18791 &&
            uri.rawPath.isNullOrEmpty()
        ) {
            return true
        }
        return uri.scheme == "https" &&
            (uri.port == -1 || uri.port == 443) &&
            uri.host.matches(domainRegex) &&
            uri.host != "localhost" &&
            uri.host != "127.0.0.1" &&
            (
                uri.rawPath.isNullOrEmpty() ||
                    (uri.host == "fleet.example" && uri.rawPath == "/fleet-health")
            )
    }

    // Random 48-byte client secret as unpadded base64url.
    fun newSecret(): String {
        val bytes = ByteArray(48)
        SecureRandom().nextBytes(bytes)
        // 48 bytes encode to 64 characters with no padding, since 48 is a multiple of 3, within
        // the 43 to 128 that payload requires.
        return ByteString.of(*bytes).base64Url().trimEnd('=')
    }

    fun payload(id: String, ticket: String, secret: String): String {
        // fromString throws on a malformed id, and the require needs the id to be canonical apart
        // from letter case; the id is written unchanged.
        val uuid = UUID.fromString(id).toString()
        require(uuid == id.lowercase(Locale.ROOT))
        require(validTicket(ticket) && secret.length in 43..128)
        return JSONObject().apply {
            put("installation_id", id)
            put("invitation", ticket)
            put("client_secret", secret)
        }.toString()
    }

    fun validAck(body: String, id: String): Boolean {
        val value = runCatching { JSONObject(body) }.getOrNull() ?: return false
        // A missing enrolled field reads as false.
        return value.optBoolean("enrolled") && value.optString("installation_id") == id
    }
}
