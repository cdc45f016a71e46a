/*
 * One service name paired with the route text expected for it.
 */
package org.alredex.vpn.plus

data class PlusDirectControlEvidence(
    val service: String,
    val expectedPath: String
)
