/*
 * Models the outcome of routing apps for one split mode: either package lists ready to apply, or a
 * refusal with a message.
 */
package org.alredex.vpn.plus

sealed class PlusAppRoutingDecision {
    /**
     * Each list holds only installed packages, and at most one of the two lists is non-empty.
     */
    data class Ready(
        val mode: PlusAppSplitMode,
        val disallowedPackages: List<String>,
        val allowedPackages: List<String>,
        val missingSelectedPackages: Set<String>,
        val selectedInstalledCount: Int,
    ) : PlusAppRoutingDecision()

    data class Invalid(
        val reason: String,
    ) : PlusAppRoutingDecision()
}
