/*
 * Fixed two-entry service list that startReport copies into diagnostics each time it runs.
 */
package org.alredex.vpn.plus

object PlusDirectControlContract {
    val required = listOf(
        PlusDirectControlEvidence(service = "Ozon", expectedPath = "напрямую"),
        PlusDirectControlEvidence(service = "Mattermost", expectedPath = "напрямую")
    )
}
