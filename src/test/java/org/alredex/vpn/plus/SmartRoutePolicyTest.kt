/*
 * Tests pin down how hostnames are normalized and suffix-matched, and how SmartRoutePolicy
 * combines package rules, protected domain suffixes and the domain's source to pick an exit and a
 * reason. SmartDomainNames supplies the checks that the policy's constructor and protects() are
 * expected to rely on. Each routing test reads the shared policy fixture through the decide
 * helper.
 */
package org.alredex.vpn.plus

import org.alredex.vpn.plus.SmartDomainSource.PINNED_FAKE_IP
import org.alredex.vpn.plus.SmartDomainSource.UNKNOWN
import org.alredex.vpn.plus.SmartDomainSource.UNVERIFIED_HINT
import org.alredex.vpn.plus.SmartDomainSource.VERIFIED_SYSTEM_DNS
import org.alredex.vpn.plus.SmartExit.BLOCK
import org.alredex.vpn.plus.SmartExit.DIRECT_ANDROID
import org.alredex.vpn.plus.SmartExit.VIA_TOSHA_WSS
import org.alredex.vpn.plus.SmartRouteReason.DIRECT_APPLICATION
import org.alredex.vpn.plus.SmartRouteReason.DIRECT_APPLICATION_PROTECTED_HOST_CONFLICT
import org.alredex.vpn.plus.SmartRouteReason.INVALID_HOST
import org.alredex.vpn.plus.SmartRouteReason.PROTECTED_DEDICATED_APPLICATION
import org.alredex.vpn.plus.SmartRouteReason.PROTECTED_SERVICE_DOMAIN
import org.alredex.vpn.plus.SmartRouteReason.UNPROTECTED_DOMAIN
import org.alredex.vpn.plus.SmartRouteReason.UNRESOLVED_DOMAIN
import org.alredex.vpn.plus.SmartRouteReason.UNTRUSTED_PROTECTED_DOMAIN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class SmartDomainNamesTest {
    @Test
    fun normalizedLowercasesDropsOneDotAndChecksLabels() {
        assertEquals("www.example.com", SmartDomainNames.normalized("WWW.Example.COM."))
        assertEquals("a_b-c.d9", SmartDomainNames.normalized("a_b-c.d9"))
        assertEquals("", SmartDomainNames.normalized(""))
        assertEquals("", SmartDomainNames.normalized("."))
        val previous = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("tr"))
            assertEquals("title.io", SmartDomainNames.normalized("TITLE.IO"))
        } finally {
            Locale.setDefault(previous)
        }
        // Three 63-character labels, one of 61 and three dots make 253 characters, the longest
        // name expected to pass; 63 is also the longest label accepted.
        val longest = listOf(63, 63, 63, 61).joinToString(".") { "a".repeat(it) }
        assertEquals(longest, SmartDomainNames.normalized(longest))
        assertEquals(longest, SmartDomainNames.normalized("$longest."))
        // A doubled trailing dot, an empty label, spaces, URLs, non-ASCII, wildcards, a
        // 64-character label and a 254-character name must all yield null.
        for (bad in listOf("example.com..", "a..b", ".a", "a b.c", "https://t.me/x", "ä.com", "a*.b", "${"a".repeat(64)}.b", "${longest}a")) {
            // The input is passed as the assertion message so a failure names the rejected string.
            assertNull(bad, SmartDomainNames.normalized(bad))
        }
    }

    @Test
    fun matchesSuffixOnlyOnLabelBoundaries() {
        assertTrue(SmartDomainNames.matchesSuffix("example.com", "example.com"))
        assertTrue(SmartDomainNames.matchesSuffix("a.b.example.com", "example.com"))
        // Sharing the text "example.com" is not enough; the part before the suffix must end at a
        // dot.
        assertFalse(SmartDomainNames.matchesSuffix("badexample.com", "example.com"))
        assertFalse(SmartDomainNames.matchesSuffix("example.com", "a.example.com"))
        assertFalse(SmartDomainNames.matchesSuffix("example.com.evil", "example.com"))
    }
}

class SmartRoutePolicyTest {
    /**
     * Arguments are protected suffixes, dedicated packages and direct packages; the "*." prefix,
     * mixed case and trailing dot show that suffixes are normalized.
     */
    private val policy = SmartRoutePolicy(setOf("*.tunnel.test", "Video.Example."), setOf("org.dedicated.app"), setOf("org.direct.app"))

    /**
     * Defaults to a verified source and returns exit and reason as a pair for compact assertions.
     */
    private fun decide(app: String?, host: String?, source: SmartDomainSource = VERIFIED_SYSTEM_DNS) =
        policy.decide(app, host, source).let { it.exit to it.reason }

    @Test
    fun constructionRefusesUnusableRules() {
        assertThrows(IllegalArgumentException::class.java) { SmartRoutePolicy(emptySet()) }
        assertThrows(IllegalArgumentException::class.java) { SmartRoutePolicy(setOf("bad suffix")) }
        // One package may not be both dedicated and direct.
        assertThrows(IllegalArgumentException::class.java) { SmartRoutePolicy(setOf("t.test"), setOf("a.b"), setOf("a.b")) }
        // A single-segment package name is rejected.
        assertThrows(IllegalArgumentException::class.java) { SmartRoutePolicy(setOf("t.test"), setOf("youtube")) }
        assertThrows(IllegalArgumentException::class.java) { SmartRoutePolicy(setOf("t.test"), directPackages = setOf("a..b")) }
    }

    @Test
    fun protectsMatchesNormalizedSuffixes() {
        // The bare apex is protected too, so "*.tunnel.test" covers tunnel.test itself.
        assertTrue(policy.protects("tunnel.test"))
        assertTrue(policy.protects("CDN.Tunnel.Test."))
        assertTrue(policy.protects("a.video.example"))
        assertFalse(policy.protects("notunnel.test"))
        assertFalse(policy.protects("example"))
        assertFalse(policy.protects("bad host.tunnel.test"))
    }

    @Test
    fun decideOrdersAppRulesThenHostAndSource() {
        // A direct app reaching a protected host is blocked rather than sent either way.
        assertEquals(BLOCK to DIRECT_APPLICATION_PROTECTED_HOST_CONFLICT, decide("org.direct.app", "a.tunnel.test"))
        assertEquals(DIRECT_ANDROID to DIRECT_APPLICATION, decide("org.direct.app", "other.test"))
        assertEquals(DIRECT_ANDROID to DIRECT_APPLICATION, decide("org.direct.app", null))
        // Dedicated apps are tunnelled whatever the host or its source.
        assertEquals(VIA_TOSHA_WSS to PROTECTED_DEDICATED_APPLICATION, decide("org.dedicated.app", "other.test", UNKNOWN))
        assertEquals(VIA_TOSHA_WSS to PROTECTED_DEDICATED_APPLICATION, decide("org.dedicated.app", null))
        assertEquals(VIA_TOSHA_WSS to PROTECTED_SERVICE_DOMAIN, decide(null, "A.Tunnel.Test"))
        assertEquals(VIA_TOSHA_WSS to PROTECTED_SERVICE_DOMAIN, decide("org.any.app", "a.tunnel.test", PINNED_FAKE_IP))
        // Protected hosts are tunnelled only from verified DNS or a pinned fake IP; hints and
        // unknown sources are blocked.
        assertEquals(BLOCK to UNTRUSTED_PROTECTED_DOMAIN, decide("org.any.app", "a.tunnel.test", UNVERIFIED_HINT))
        assertEquals(BLOCK to UNTRUSTED_PROTECTED_DOMAIN, decide("org.any.app", "a.tunnel.test", UNKNOWN))
        assertEquals(DIRECT_ANDROID to UNPROTECTED_DOMAIN, decide("org.any.app", "notunnel.test", UNKNOWN))
        assertEquals(DIRECT_ANDROID to UNRESOLVED_DOMAIN, decide("org.any.app", null, UNKNOWN))
        // An invalid host blocks even dedicated and direct apps, so host validation comes before
        // the app rules.
        assertEquals(BLOCK to INVALID_HOST, decide("org.dedicated.app", "https://t.me/x"))
        assertEquals(BLOCK to INVALID_HOST, decide("org.direct.app", "bad host"))
    }
}
