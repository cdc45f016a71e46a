/*
 * Kinds of connection and probe events a telemetry entry can carry.
 */
package org.alredex.vpn.plus

enum class PlusTelemetryEventKind { CONNECTING, CONNECTED, DISCONNECTED, FAILURE, PROBE, HEARTBEAT }
