/*
 * Three cause codes that go with a blocked smart DNS result.
 */
package org.alredex.vpn.plus

enum class SmartDnsBlockCause {
    INVALID_UPSTREAM_ANSWER,
    NO_VIRTUAL_LEASE_AVAILABLE,
    ROUTE_POLICY_REFUSED
}
