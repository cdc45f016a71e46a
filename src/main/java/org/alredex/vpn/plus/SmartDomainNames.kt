package org.alredex.vpn.plus

import java.util.Locale

/**
 * Domain-name normalization and suffix matching shared by the DNS codec and the route rules.
 */
internal object SmartDomainNames {
    private val label = Regex("[a-z0-9_-]{1,63}")

    /**
     * Lowercased with Locale.ROOT and one trailing dot dropped; null unless every label is 1 to 63
     * letters, digits, '-' or '_' and the name is at most 253 characters. The empty name is the DNS
     * root and stays "".
     */
    fun normalized(value: String): String? {
        val name = value.lowercase(Locale.ROOT).removeSuffix(".")
        if (name.isEmpty()) return ""
        if (name.length > 253) return null
        return name.takeIf { name.split('.').all(label::matches) }
    }

    /**
     * True when domain is the suffix itself or a subdomain of it; both must already be normalized.
     */
    fun matchesSuffix(domain: String, suffix: String): Boolean = domain == suffix || domain.endsWith(".$suffix")
}
