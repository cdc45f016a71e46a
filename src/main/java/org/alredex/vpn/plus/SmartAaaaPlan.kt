/*
 * Three choices for handling an AAAA query: pass through, no data or block.
 */
package org.alredex.vpn.plus

enum class SmartAaaaPlan {
    PASS_THROUGH,
    NO_DATA,
    BLOCK
}
