/*
 * Turns a stored app split config and the set of installed packages into a routing decision. The
 * selected packages are split into two sorted sets: those that are installed, with this app left
 * out, and those that are not installed. The mode then chooses which list the installed ones fill.
 * Only ONLY_SELECTED_VPN can fail, and only when nothing selected is installed.
 */
package org.alredex.vpn.plus

object PlusAppRoutingPolicy {
    fun decide(
        config: PlusAppSplitConfig,
        selfPackageName: String,
        installedPackages: Set<String>,
    ): PlusAppRoutingDecision {
        // The app's own package is dropped here so that selecting it never bypasses or
        // double-counts it. For example, selected {a.b, c.d, self} with installed {a.b, self}
        // gives {a.b}.
        val installedSelected = config.selectedPackages
            .filter { it in installedPackages && it != selfPackageName }
            .toSortedSet()
        // Unlike the installed set, this one does not exclude the app's package, so it is missing
        // only if absent from installedPackages. In the example above it gives {c.d}.
        val missingSelected = config.selectedPackages
            .filterNot { it in installedPackages }
            .toSortedSet()

        return when (config.mode) {
            PlusAppSplitMode.AUTO -> PlusAppRoutingDecision.Ready(
                mode = config.mode,
                disallowedPackages = emptyList(),
                allowedPackages = emptyList(),
                missingSelectedPackages = missingSelected,
                selectedInstalledCount = installedSelected.size,
            )

            // Installed selections go to the disallowed list; the allowed list stays empty.
            PlusAppSplitMode.BYPASS_SELECTED -> PlusAppRoutingDecision.Ready(
                mode = config.mode,
                disallowedPackages = installedSelected.toList(),
                allowedPackages = emptyList(),
                missingSelectedPackages = missingSelected,
                selectedInstalledCount = installedSelected.size,
            )

            PlusAppSplitMode.ONLY_SELECTED_VPN -> {
                // An empty allow-list cannot express "only these apps", so the empty case is
                // rejected instead.
                if (installedSelected.isEmpty()) {
                    PlusAppRoutingDecision.Invalid("Для режима «Только через VPN» выберите хотя бы одно установленное приложение.")
                } else {
                    // The app's own package is always added to the allowed list, giving [a.b,
                    // self] in the example. It was removed earlier, so it cannot appear twice.
                    PlusAppRoutingDecision.Ready(
                        mode = config.mode,
                        disallowedPackages = emptyList(),
                        allowedPackages = (installedSelected + selfPackageName).sorted(),
                        missingSelectedPackages = missingSelected,
                        selectedInstalledCount = installedSelected.size,
                    )
                }
            }
        }
    }
}
