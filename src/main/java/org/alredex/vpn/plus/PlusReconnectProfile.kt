/*
 * Two reconnect timing presets, all values in milliseconds, each with a user-facing label.
 */
package org.alredex.vpn.plus

enum class PlusReconnectProfile(
    val label: String,
    val initialDelayMs: Long,
    val maxDelayMs: Long,
    val stableWindowMs: Long,
) {
    BALANCED(
        label = "Сбалансированно",
        initialDelayMs = 1_000L,
        maxDelayMs = 30_000L,
        stableWindowMs = 120_000L,
    ),
    PATIENT(
        label = "Терпеливо",
        initialDelayMs = 2_000L,
        maxDelayMs = 60_000L,
        stableWindowMs = 180_000L,
    ),
}
