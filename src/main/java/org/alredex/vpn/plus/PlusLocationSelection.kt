/*
 * Maps a chosen location to the transport targets it may use by matching target label strings, and
 * turns target labels into display names.
 */
package org.alredex.vpn.plus

object PlusLocationSelection {
    val selectableLocations = listOf(PlusLocation.AUTO, PlusLocation.CLOUDFLARE)
    private val qualifiedAutoTargetLabels = listOf("cloudflare-pinned", "cloudflare-dns")

    fun targetsFor(
        location: PlusLocation,
        targets: List<PlusTransportTarget> = PlusTransportEndpoint.targets,
    ): List<PlusTransportTarget> {
        val selected = when (location) {
            // AUTO keeps the order of qualifiedAutoTargetLabels and takes only the first target
            // for each label; a label with no matching target is dropped.
            PlusLocation.AUTO -> qualifiedAutoTargetLabels.mapNotNull { label ->
                targets.firstOrNull { it.label == label }
            }
            // NETHERLANDS is not in selectableLocations, so decode and save never produce it, but
            // this method still accepts it.
            PlusLocation.NETHERLANDS -> targets.filter { it.label == "origin-nl-pinned" }
            PlusLocation.CLOUDFLARE -> targets.filter { it.label.startsWith("cloudflare-") }
        }
        // Throws IllegalArgumentException when nothing matches, for example when targets is empty.
        require(selected.isNotEmpty()) { "no hardened targets for location ${location.name}" }
        return selected
    }

    /**
     * Null and unrecognised labels are returned unchanged.
     */
    fun displayName(targetLabel: String?): String? = when (targetLabel) {
        "cloudflare-pinned" -> "Cloudflare · pinned"
        "cloudflare-dns" -> "Cloudflare · DNS"
        "origin-nl-pinned" -> "Нидерланды · origin"
        else -> targetLabel
    }
}
