/*
 * Defines the three app split modes, each with the Russian label and description text they carry.
 * AUTO is the fallback the codec returns for unrecognised stored names.
 */
package org.alredex.vpn.plus

enum class PlusAppSplitMode(
    val label: String,
    val detail: String,
) {
    AUTO(
        label = "Авто",
        detail = "Текущий IP/domain split без фильтрации приложений.",
    ),
    BYPASS_SELECTED(
        label = "Мимо VPN",
        detail = "Выбранные приложения целиком идут напрямую.",
    ),
    ONLY_SELECTED_VPN(
        label = "Только через VPN",
        detail = "Только выбранные приложения допускаются в VPN.",
    ),
}
