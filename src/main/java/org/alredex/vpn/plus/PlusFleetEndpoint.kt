package org.alredex.vpn.plus

/**
 * Used as the production origin unless the QA flag is on; it must pass validOrigin or origin
 * returns null.
 */
object PlusFleetEndpoint {
    // Fixed fleet-health ingestion endpoint.
    const val origin = "https://fleet.example/fleet-health"
}
