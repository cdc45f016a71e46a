/*
 * Records why SmartRoutePolicy.decide chose its exit; each value comes from one outcome there.
 */
package org.alredex.vpn.plus

enum class SmartRouteReason {
    PROTECTED_SERVICE_DOMAIN,
    PROTECTED_DEDICATED_APPLICATION,
    UNPROTECTED_DOMAIN,
    UNRESOLVED_DOMAIN,
    DIRECT_APPLICATION,
    INVALID_HOST,
    UNTRUSTED_PROTECTED_DOMAIN,
    DIRECT_APPLICATION_PROTECTED_HOST_CONFLICT,
}
