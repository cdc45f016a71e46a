/*
 * Connection phases; failed() and disconnected() both lead to DISCONNECTED.
 */
package org.alredex.vpn.plus

enum class PlusDiagnosticsState { DISCONNECTED, CONNECTING, CONNECTED }
