/*
 * Pairs an installed app's package name with its display label.
 */
package org.alredex.vpn.plus

internal data class PlusInstalledApp(val packageName: String, val label: String)
