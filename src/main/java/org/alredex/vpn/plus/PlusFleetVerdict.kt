package org.alredex.vpn.plus

/**
 * UNKNOWN is the default verdict when recording an event.
 */
internal enum class PlusFleetVerdict { HEALTHY, DEGRADED, BROKEN, UNKNOWN }
