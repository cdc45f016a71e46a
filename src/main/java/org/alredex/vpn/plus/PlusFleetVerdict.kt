/*
 * Health verdicts attached to telemetry events, with UNKNOWN as default.
 */
package org.alredex.vpn.plus

enum class PlusFleetVerdict { HEALTHY, DEGRADED, BROKEN, UNKNOWN }
