/*
 * Checks three pure routing policies with table-style assertions. They decide which installed apps
 * bypass the VPN or alone use it, which IPv4 split routes are accepted and in what order, and
 * which underlying network the tunnel should use and how it is described. Each helper builds the
 * policy input with defaults, so a case only states what differs.
 */
package org.alredex.vpn.plus

import org.alredex.vpn.plus.PlusTransportNetworkKind.CELLULAR
import org.alredex.vpn.plus.PlusTransportNetworkKind.ETHERNET
import org.alredex.vpn.plus.PlusTransportNetworkKind.OTHER
import org.alredex.vpn.plus.PlusTransportNetworkKind.WIFI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlusAppRoutingPolicyTest {
    private val self = "org.alredex.vpn.plus"
    /**
     * The app itself, a.one and b.two are both installed and selected; c.gone is selected but not
     * installed, and z.unselected is installed but not selected.
     */
    private val installed = setOf("b.two", "a.one", self, "z.unselected")
    private val selected = setOf("b.two", "c.gone", self, "a.one")

    private fun decide(mode: PlusAppSplitMode, packages: Set<String> = selected) =
        PlusAppRoutingPolicy.decide(PlusAppSplitConfig(mode, packages), self, installed)

    @Test
    fun modesFilterSelectedInstalledAppsAndNeverTheAppItself() {
        // Ready holds the mode, the bypass list, the VPN-only list, the selected packages that are
        // not installed, and a count. The count is 2 because the app itself and c.gone are left
        // out. AUTO keeps both lists empty, and bypass lists a.one before b.two and drops the app
        // itself. The VPN-only list keeps the app itself alongside the selection.
        assertEquals(PlusAppRoutingDecision.Ready(PlusAppSplitMode.AUTO, emptyList(), emptyList(), setOf("c.gone"), 2),
            decide(PlusAppSplitMode.AUTO))
        assertEquals(PlusAppRoutingDecision.Ready(PlusAppSplitMode.BYPASS_SELECTED, listOf("a.one", "b.two"), emptyList(), setOf("c.gone"), 2),
            decide(PlusAppSplitMode.BYPASS_SELECTED))
        assertEquals(PlusAppRoutingDecision.Ready(PlusAppSplitMode.BYPASS_SELECTED, emptyList(), emptyList(), emptySet(), 0),
            decide(PlusAppSplitMode.BYPASS_SELECTED, emptySet()))
        assertEquals(PlusAppRoutingDecision.Ready(PlusAppSplitMode.ONLY_SELECTED_VPN, emptyList(), listOf("a.one", "b.two", self), setOf("c.gone"), 2),
            decide(PlusAppSplitMode.ONLY_SELECTED_VPN))
        // VPN-only with nothing usable is Invalid: no selection, only the app itself, or only a
        // package that is not installed.
        for (none in listOf(emptySet(), setOf(self), setOf("c.gone"))) {
            assertTrue(decide(PlusAppSplitMode.ONLY_SELECTED_VPN, none) is PlusAppRoutingDecision.Invalid)
        }
    }
}

class PlusSplitRoutePolicyTest {
    @Test
    fun routesMustBeNetworkAddressesWithValidPrefixes() {
        assertThrows(IllegalArgumentException::class.java) { PlusSplitRoutePolicy.routesFor(emptyList()) }
        for (bad in listOf(PlusSplitRoute("10.0.0.0", 0), PlusSplitRoute("10.0.0.0", 33), PlusSplitRoute("10.0.0.1", 24),
            PlusSplitRoute("10.0.1.0", 23), PlusSplitRoute("128.0.0.0", 0), PlusSplitRoute("192.0.0.0", 1), PlusSplitRoute("10.0.0", 8),
            PlusSplitRoute("10.0.0.0.0", 8), PlusSplitRoute("256.0.0.0", 8), PlusSplitRoute("a.0.0.0", 8))) {
            assertThrows(bad.cidr, IllegalArgumentException::class.java) { PlusSplitRoutePolicy.routesFor(listOf(bad)) }
        }
        // Valid routes keep their order and a repeated entry is dropped, so the result equals the
        // list minus its last element.
        val good = listOf(PlusSplitRoute("128.0.0.0", 1), PlusSplitRoute("10.0.2.0", 23), PlusSplitRoute("1.2.3.4", 32),
            PlusSplitRoute("255.255.255.254", 31), PlusSplitRoute("128.0.0.0", 1))
        assertEquals(good.dropLast(1), PlusSplitRoutePolicy.routesFor(good))
    }

    @Test
    fun effectiveRoutesPutBundledFirstAndDropSnapshotDuplicates() {
        val bundled = PlusBundledSplitRoutes.routes()
        val extra = PlusSplitRoute("203.0.113.0", 24)
        // Bundled routes come first in bundled order and snapshot copies of them are dropped, so
        // only the extra /24 follows; an empty snapshot, or one with host bits set, is refused.
        assertEquals(bundled + extra, PlusSplitRoutePolicy.effectiveRoutesFor(listOf(bundled[3], extra, bundled[0])))
        assertThrows(IllegalArgumentException::class.java) { PlusSplitRoutePolicy.effectiveRoutesFor(emptyList()) }
        assertThrows(IllegalArgumentException::class.java) { PlusSplitRoutePolicy.effectiveRoutesFor(listOf(PlusSplitRoute("1.1.1.1", 24))) }
    }
}

class PlusTransportNetworkPolicyTest {
    /**
     * Arguments map into the candidate in the order key, active, internet, validated, vpn, kind.
     */
    private fun net(key: String, kind: PlusTransportNetworkKind = WIFI, active: Boolean = false, validated: Boolean = false,
                    internet: Boolean = true, vpn: Boolean = false) = PlusTransportNetworkCandidate(key, active, internet, validated, vpn, kind)

    private fun pick(vararg candidates: PlusTransportNetworkCandidate) = PlusTransportNetworkPolicy.select(candidates.toList())?.key

    @Test
    fun selectSkipsVpnAndOfflineNetworksThenRanksTiersBeforeKind() {
        assertNull(pick())
        // VPN networks and those without internet are skipped even when active and validated;
        // empty input yields null.
        assertNull(pick(net("vpn", active = true, validated = true, vpn = true), net("offline", active = true, validated = true, internet = false)))
        assertEquals("cell", pick(net("vpn", active = true, validated = true, vpn = true), net("cell", CELLULAR)))
        // Tiers come before kind: active and validated ranks above validated alone, which ranks
        // above active alone, then neither, so OTHER wins over WIFI here.
        assertEquals("both", pick(net("validated", WIFI, validated = true), net("both", OTHER, active = true, validated = true)))
        assertEquals("validated", pick(net("active", WIFI, active = true), net("validated", OTHER, validated = true)))
        assertEquals("active", pick(net("plain", WIFI), net("active", OTHER, active = true)))
        // Within a tier WIFI beats ETHERNET, which beats CELLULAR, which beats OTHER, and a full
        // tie keeps the first candidate.
        assertEquals("wifi", pick(net("other", OTHER), net("cell", CELLULAR), net("wifi", WIFI), net("eth", ETHERNET)))
        assertEquals("eth", pick(net("other", OTHER), net("cell", CELLULAR), net("eth", ETHERNET)))
        assertEquals("cell", pick(net("other", OTHER), net("cell", CELLULAR)))
        assertEquals("first", pick(net("first", CELLULAR, validated = true), net("second", CELLULAR, validated = true)))
    }

    @Test
    fun describeNamesKindStateAndKey() {
        // The description is the kind in lower case, then active and validated only when set, then
        // the key, all joined by slashes.
        assertEquals("wifi/active/validated/net-1", PlusTransportNetworkPolicy.describe(net("net-1", WIFI, active = true, validated = true)))
        assertEquals("cellular/validated/net-2", PlusTransportNetworkPolicy.describe(net("net-2", CELLULAR, validated = true)))
        assertEquals("other/net-3", PlusTransportNetworkPolicy.describe(net("net-3", OTHER)))
    }
}
