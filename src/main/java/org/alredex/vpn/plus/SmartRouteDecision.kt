/*
 * Pairs the chosen exit with the reason it was picked.
 */
package org.alredex.vpn.plus

data class SmartRouteDecision(val exit: SmartExit, val reason: SmartRouteReason)
