/*
 * Holds the selected split mode and selected packages, both empty-defaulting to AUTO and none.
 */
package org.alredex.vpn.plus

data class PlusAppSplitConfig(
    val mode: PlusAppSplitMode = PlusAppSplitMode.AUTO,
    val selectedPackages: Set<String> = emptySet(),
)
