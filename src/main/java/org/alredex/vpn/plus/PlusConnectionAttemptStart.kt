/*
 * Result of begin(): the new generation, plus the displaced attempt's cleanup or null.
 */
package org.alredex.vpn.plus

data class PlusConnectionAttemptStart(
    val generation: Long,
    val displacedCleanup: PlusConnectionAttemptCleanup?
)
