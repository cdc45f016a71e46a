/*
 * Decides, for each connection, whether traffic leaves through the VIA_TOSHA_WSS exit, goes
 * directly through Android, or is blocked. The decision uses the app package, the connection's
 * domain, and how that domain was learned. The constructor normalizes the protected suffixes and
 * checks the package sets once. decide then applies its rules in a fixed order: an invalid host, a
 * direct app, a protected app, a protected host weighed by source trust, and finally a direct
 * fallback. protects answers only the host question.
 */
package org.alredex.vpn.plus

class SmartRoutePolicy(
    protectedSuffixes: Set<String>,
    private val protectedPackages: Set<String> = emptySet(),
    private val directPackages: Set<String> = emptySet(),
) {
    /**
     * A leading "*." is stripped before normalizing, so "*.youtube.com" and "youtube.com" become
     * one entry. Any suffix that normalizes to null makes construction fail.
     */
    private val protectedDomainSuffixes =
        protectedSuffixes.map { requireNotNull(SmartDomainNames.normalized(it.removePrefix("*."))) { "Invalid protected domain suffix" } }
            .toSet()

    init {
        require(protectedDomainSuffixes.isNotEmpty()) { "No protected domain rules" }
        // Because decide checks directPackages first, a package listed in both sets would never
        // reach its protected rule.
        require(protectedPackages.intersect(directPackages).isEmpty()) { "Package cannot be both direct and protected" }
        // The name needs at least two dot-separated segments of letters, digits or underscores:
        // "com.example" passes, "example" fails.
        require((protectedPackages + directPackages).all { it.matches(Regex("[a-zA-Z0-9_]+(?:\\.[a-zA-Z0-9_]+)+")) }) { "Invalid Android package name" }
    }

    /**
     * A host that cannot be normalized yields false here, whereas decide blocks it as
     * INVALID_HOST.
     */
    fun protects(host: String): Boolean = SmartDomainNames.normalized(host)
        ?.let { domain -> protectedDomainSuffixes.any { suffix -> SmartDomainNames.matchesSuffix(domain, suffix) } }
        ?: false

    fun decide(
        appPackage: String?,
        domain: String? = null,
        source: SmartDomainSource = SmartDomainSource.UNKNOWN,
    ): SmartRouteDecision {
        val host = domain?.let(SmartDomainNames::normalized)
        // A domain that is given but fails normalization is blocked. A null domain falls through
        // and ends as UNRESOLVED_DOMAIN.
        if (domain != null && host == null) return SmartRouteDecision(SmartExit.BLOCK, SmartRouteReason.INVALID_HOST)
        val protectedHost = host != null && protectedDomainSuffixes.any { SmartDomainNames.matchesSuffix(host, it) }

        // A DIRECT rule for a whole application wins before any host rule.
        if (appPackage in directPackages) {
            // A direct app reaching a protected host is neither sent direct nor tunneled; it is
            // blocked.
            return if (protectedHost) {
                SmartRouteDecision(SmartExit.BLOCK, SmartRouteReason.DIRECT_APPLICATION_PROTECTED_HOST_CONFLICT)
            } else {
                SmartRouteDecision(SmartExit.DIRECT_ANDROID, SmartRouteReason.DIRECT_APPLICATION)
            }
        }

        if (appPackage in protectedPackages) {
            // Dedicated applications are protected by the application rule alone; the host never decides them.
            return SmartRouteDecision(SmartExit.VIA_TOSHA_WSS, SmartRouteReason.PROTECTED_DEDICATED_APPLICATION)
        }
        if (protectedHost) {
            // Only VERIFIED_SYSTEM_DNS and PINNED_FAKE_IP sources are tunneled. A protected host
            // learned from a hint or an unknown source is blocked.
            return when (source) {
                SmartDomainSource.VERIFIED_SYSTEM_DNS,
                SmartDomainSource.PINNED_FAKE_IP,
                -> SmartRouteDecision(SmartExit.VIA_TOSHA_WSS, SmartRouteReason.PROTECTED_SERVICE_DOMAIN)

                SmartDomainSource.UNVERIFIED_HINT,
                SmartDomainSource.UNKNOWN,
                -> SmartRouteDecision(SmartExit.BLOCK, SmartRouteReason.UNTRUSTED_PROTECTED_DOMAIN)
            }
        }
        // For example, an unlisted package with a null domain gets DIRECT_ANDROID with
        // UNRESOLVED_DOMAIN.
        return SmartRouteDecision(SmartExit.DIRECT_ANDROID, if (host == null) SmartRouteReason.UNRESOLVED_DOMAIN else SmartRouteReason.UNPROTECTED_DOMAIN)
    }

    companion object {
        /**
         * directPackages is left empty here, so no app takes the DIRECT_APPLICATION path.
         */
        fun defaultPolicy(): SmartRoutePolicy = SmartRoutePolicy(
            protectedSuffixes = setOf(
                "youtube.com", "youtu.be", "youtube-nocookie.com", "googlevideo.com", "ytimg.com", "youtubei.googleapis.com",
                "instagram.com", "cdninstagram.com", "facebook.com", "fbcdn.net",
            ),
            protectedPackages = setOf(
                "com.google.android.youtube", "com.instagram.android", "com.instagram.lite", "com.facebook.katana",
            ),
        )
    }
}
