/*
 * Turns a stored location name into a selectable PlusLocation, falling back to AUTO when the name
 * is null, unknown or not selectable.
 */
package org.alredex.vpn.plus

object PlusLocationCodec {
    fun decode(raw: String?): PlusLocation {
        val location = raw?.let { value -> runCatching { PlusLocation.valueOf(value) }.getOrNull() } ?: PlusLocation.AUTO
        return location.takeIf { it in PlusLocationSelection.selectableLocations } ?: PlusLocation.AUTO
    }
}
