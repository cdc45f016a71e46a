/*
 * Builds the VPN capture plan. It unions browser and DNS-cooperating packages and validates them
 * against the direct-only and own packages. The result is narrowed to installed apps, sorted, and
 * paired with the fixed route and DNS address, which are exactly what SmartVpnCapturePlan's init
 * accepts.
 */
package org.alredex.vpn.plus

object SmartVpnCapturePlanner {
    const val FAKE_IPV4_ROUTE = "198.18.0.0/15"
    const val VIRTUAL_DNS_IP = "198.18.0.1"

    fun plan(
        installedPackages: Set<String>,
        supportedBrowserPackages: Set<String>,
        systemDnsCooperatingServicePackages: Set<String>,
        directOnlyPackages: Set<String>,
        vpnSelfPackage: String,
    ): SmartVpnCapturePlan {
        val supported = supportedBrowserPackages + systemDnsCooperatingServicePackages
        // These checks cover every supported package, installed or not.
        require(supported.intersect(directOnlyPackages).isEmpty()) { "Explicit DIRECT app must never be captured by this policy" }
        require(vpnSelfPackage !in supported) { "Own VPN app must not be captured (recursive tunneling)" }
        require(supported.all(::isAndroidPackage) && directOnlyPackages.all(::isAndroidPackage) && isAndroidPackage(vpnSelfPackage)) { "Invalid Android package name" }
        // Sorting a set gives the distinct, sorted list the plan requires. For example, supported
        // {b.x, a.y} with installed {a.y} gives ["a.y"].
        val captured = supported.intersect(installedPackages).sorted()
        // If no supported app is installed, this throws instead of producing an empty plan.
        require(captured.isNotEmpty()) { "No supported DNS-cooperating apps are installed" }
        return SmartVpnCapturePlan(
            allowedAppPackages = captured,
            virtualRoutes = listOf(FAKE_IPV4_ROUTE),
            vpnDnsServer = VIRTUAL_DNS_IP,
        )
    }

    private fun isAndroidPackage(packageName: String): Boolean =
        packageName.matches(Regex("[a-zA-Z0-9_]+(?:\\.[a-zA-Z0-9_]+)+"))
}
