/*
 * Single process-wide PlusDiagnostics instance shared by every caller through current.
 */
package org.alredex.vpn.plus

object PlusDiagnosticsStore {
    val current = PlusDiagnostics()
}
