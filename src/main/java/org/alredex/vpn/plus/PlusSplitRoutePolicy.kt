/*
 * Validates IPv4 split routes and merges the bundled set with snapshot routes. An empty list or an
 * invalid route throws IllegalArgumentException through require.
 */
package org.alredex.vpn.plus

object PlusSplitRoutePolicy {
    fun routesFor(validatedRoutes: List<PlusSplitRoute>): List<PlusSplitRoute> {
        require(validatedRoutes.isNotEmpty()) { "нет безопасных маршрутов для ToshaVPN" }
        validatedRoutes.forEach(::validate)
        return validatedRoutes.distinct()
    }

    fun effectiveRoutesFor(validatedSnapshotRoutes: List<PlusSplitRoute>): List<PlusSplitRoute> {
        val bundled = routesFor(PlusBundledSplitRoutes.routes())
        val snapshot = routesFor(validatedSnapshotRoutes)
        // Bundled routes come first, and distinct keeps the first copy of each duplicate.
        return (bundled + snapshot).distinct()
    }

    private fun validate(route: PlusSplitRoute) {
        require(route.prefixLength in 1..32) { "недопустимый префикс маршрута" }
        val octets = route.address.split('.').map(String::toIntOrNull)
        require(octets.size == 4 && octets.all { it != null && it in 0..255 }) { "недопустимый IPv4-маршрут" }
        // Octets are packed big-endian into a Long, so 255.x.x.x stays positive.
        val parsed = octets.fold(0L) { value, octet -> (value shl 8) or octet!!.toLong() }
        // Host bits beyond the prefix must be zero.
        val normalized = parsed and (0xffff_ffffL shl (32 - route.prefixLength))
        require(normalized == parsed) { "маршрут должен начинаться с адреса сети" }
    }
}
