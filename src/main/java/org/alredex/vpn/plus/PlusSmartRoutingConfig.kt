/*
 * Pairs the Smart Split switch with its protected suffix set.
 */
package org.alredex.vpn.plus

data class PlusSmartRoutingConfig(val enabled: Boolean, val protectedSuffixes: Set<String>)
