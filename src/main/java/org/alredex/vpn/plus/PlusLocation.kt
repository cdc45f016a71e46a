/*
 * Selectable server locations, each carrying a label shown to users.
 */
package org.alredex.vpn.plus

enum class PlusLocation(val label: String) {
    AUTO("Авто"),
    NETHERLANDS("Нидерланды"),
    CLOUDFLARE("Cloudflare"),
}
