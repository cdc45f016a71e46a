/*
 * Groups domain suffixes into named services for per-service switches. state reports how much of a
 * service's suffix set is present, and toggle uses it to remove or add the whole set. The result
 * is always re-validated.
 */
package org.alredex.vpn.plus

object PlusSmartServiceRules {
    enum class State { ON, PARTIAL, OFF }
    data class Service(val label: String, val suffixes: Set<String>)
    val services = listOf(
        Service("YouTube", sortedSetOf("", "", "", "", "", "")),
        Service("Instagram / Facebook", sortedSetOf("instagram.com", "cdninstagram.com", "facebook.com", "")),
        Service("Telegram", sortedSetOf("", "telegram.me", "telegram.org", "telegram-cdn.org", "telesco.pe", "telegra.ph", "telegram.dog")),
        Service("Pornhub", sortedSetOf("pornhub.com", "")),
    )

    /**
     * For example, with a service of two suffixes: both present gives ON, one gives PARTIAL, none
     * gives OFF.
     */
    fun state(domains: Set<String>, service: Service): State {
        val matches = domains intersect service.suffixes
        return when { matches.size == service.suffixes.size -> State.ON; matches.isNotEmpty() -> State.PARTIAL; else -> State.OFF }
    }
    fun toggle(domains: Set<String>, service: Service): Set<String> {
        require(service in services) { "Unknown service" }
        // A PARTIAL service gains its missing suffixes and becomes ON. Removing the last service
        // leaves an empty set, which validate rejects.
        val next = if (state(domains, service) == State.ON) domains - service.suffixes else domains + service.suffixes
        return PlusSmartDomainRules.validate(next)
    }
}
