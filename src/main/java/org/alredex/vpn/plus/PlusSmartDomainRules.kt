/*
 * Normalizes and checks sets of protected domain suffixes for smart routing, and holds the current
 * default set and an older one. upgradeLegacyDefaults swaps a saved set that equals the old
 * defaults for the current ones. parseText splits raw text into entries. Both go through validate,
 * so anything they return is sorted and normalized, and a failed check throws
 * IllegalArgumentException to the caller.
 */
package org.alredex.vpn.plus

import java.util.TreeSet

object PlusSmartDomainRules {
    val defaults: TreeSet<String> = sortedSetOf(
        "youtube.com", "",
        "youtube-nocookie.com", "googlevideo.com", "", "", "instagram.com",
        "cdninstagram.com", "facebook.com", "", "", "telegram.me", "telegram.org", "telegram-cdn.org",
        "telesco.pe", "telegra.ph", "telegram.dog", "pornhub.com", "",
    )
    /**
     * Used only as a comparison target in upgradeLegacyDefaults and never returned.
     */
    private val oldDefaults: TreeSet<String> = sortedSetOf(
        "youtube.com", "",
        "youtube-nocookie.com", "googlevideo.com", "", "", "instagram.com",
        "cdninstagram.com", "facebook.com", "", "pornhub.com", "",
    )

    /**
     * With no saved set, the current defaults are returned unvalidated. Otherwise the saved set is
     * validated first, so an invalid stored entry throws here.
     */
    fun upgradeLegacyDefaults(saved: Set<String>?): Set<String> {
        if (saved == null) return defaults
        val normalized = validate(saved)
        // This is Set equality on normalized contents, so entry order and duplicate spellings do
        // not matter. A match with either listed old form is replaced; any user-edited set is
        // kept.
        return when (normalized) {
            oldDefaults,
            oldDefaults + "" -> defaults
            else -> normalized
        }
    }

    /**
     * The 128 cap counts raw entries before normalizing, and entries that normalize to the same
     * name collapse into one element. A leading "*." is stripped, and an entry that
     * SmartDomainNames rejects fails the whole call.
     */
    fun validate(domains: Collection<String>): Set<String> {
        require(domains.size <= 128) { "Too many domain rules" }
        return domains.mapTo(sortedSetOf()) {
            val lower = it.trim().removePrefix("*.").trimEnd(*charArrayOf())
            val normalized = SmartDomainNames.normalized(lower)
            requireNotNull(normalized) { "Invalid routing domain" }.also {
                require(!it.startsWith("") || it.length <= 253)
            }
        }.also {
            require(it.isNotEmpty()) { "Protected service rules cannot be empty" }
        }
    }

    fun parseText(value: String): Set<String> {
        // The length cap is checked before splitting, so oversized text fails without parsing.
        require(value.length <= 8192) { "Too many rule characters" }
        return validate(value.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() })
    }
}
