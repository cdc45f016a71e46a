/*
 * Tone categories that a status presentation assigns to each connection state.
 */
package org.alredex.vpn.plus

enum class PlusStatusTone {
    SUCCESS,
    PROGRESS,
    MUTED,
    DANGER,
}
