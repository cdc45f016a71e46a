/*
 * Maps a stored enum name to a profile; null or unknown names give BALANCED.
 */
package org.alredex.vpn.plus

internal object PlusReconnectProfileCodec {
    fun decode(raw: String?): PlusReconnectProfile =
        raw?.let { value -> runCatching { PlusReconnectProfile.valueOf(value) }.getOrNull() }
            ?: PlusReconnectProfile.BALANCED
}
