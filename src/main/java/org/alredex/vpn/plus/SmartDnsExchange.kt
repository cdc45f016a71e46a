/*
 * Answers DNS queries for an app over UDP or TCP, deciding per query whether to refuse, return an
 * empty answer, or resolve through the trusted upstream on the egress that the route policy picks.
 * handleTcp removes the length frame and reuses handleUdp, which maps failures to FORMERR or
 * SERVFAIL. respond filters by route and record type and lets concurrent identical lookups share
 * one upstream call through a positive cache and an in-flight map. renderSelected checks the
 * upstream answer, applies the A-record plan and stores the answer.
 */
package org.alredex.vpn.plus

import org.alredex.vpn.plus.SmartDnsWire.RCODE_NOERROR
import org.alredex.vpn.plus.SmartDnsWire.RCODE_NOTIMP
import org.alredex.vpn.plus.SmartDnsWire.RCODE_NXDOMAIN
import org.alredex.vpn.plus.SmartDnsWire.RCODE_REFUSED
import org.alredex.vpn.plus.SmartDnsWire.RCODE_SERVFAIL
import org.alredex.vpn.plus.SmartDnsWire.TYPE_A
import org.alredex.vpn.plus.SmartDnsWire.TYPE_AAAA
import org.alredex.vpn.plus.SmartDnsWire.TYPE_CNAME
import org.alredex.vpn.plus.SmartDnsWire.TYPE_HTTPS
import org.alredex.vpn.plus.SmartDnsWire.TYPE_SVCB
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class SmartDnsExchange(
    private val routes: SmartRoutePolicy,
    private val plans: SmartDnsPolicy,
    private val upstream: SmartDnsTrustedUpstream,
    private val qaIpv4OnlyChrome: Boolean = false,
) {
    /**
     * Holds accepted upstream answers; only renderSelected stores them, after its checks pass, and
     * every cache hit is rendered again for the current query.
     */
    private val positiveCache = SmartDnsPositiveCache()
    /**
     * Keeps one pending future per cache key so identical concurrent queries share one upstream
     * call; the resolving caller removes its own entry.
     */
    private val inFlight = ConcurrentHashMap<SmartDnsPositiveCache.Key, CompletableFuture<SmartDnsResolvedWireAnswer>>()

    fun handleUdp(rawQuery: ByteArray, appPackage: String?, nowMs: Long): ByteArray {
        val query =
            try {
                // A query that cannot be decoded gets FORMERR built directly from the raw bytes,
                // since there is no parsed query to answer.
                SmartDnsWire.decodeQuery(rawQuery)
            } catch (_: SmartDnsWireException) {
                return SmartDnsWire.formerrForInvalidQuery(rawQuery)
            }
        // Wire errors and IllegalArgumentException, including NumberFormatException from the
        // fake-address parse, become SERVFAIL; other exceptions still propagate.
        return try {
            respond(query, appPackage, nowMs)
        } catch (_: SmartDnsWireException) {
            SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
        } catch (_: IllegalArgumentException) {
            SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
        }
    }

    fun handleTcp(rawTcpFrame: ByteArray, appPackage: String?, nowMs: Long): ByteArray? {
        val rawQuery = try {
            SmartDnsWire.unframeTcp(rawTcpFrame)
        } catch (_: SmartDnsWireException) {
            // A frame that cannot be unframed gets no reply at all, unlike a bad UDP query.
            return null
        }
        return SmartDnsWire.frameTcp(handleUdp(rawQuery, appPackage, nowMs))
    }

    private fun respond(query: SmartDnsWireQuery, appPackage: String?, nowMs: Long): ByteArray {
        if (query.dnssecRequested) return SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
        val fqdn = query.question.host
        val decision = routes.decide(appPackage, fqdn, SmartDomainSource.VERIFIED_SYSTEM_DNS)
        if (decision.exit == SmartExit.BLOCK) {
            return SmartDnsWire.encodeResponse(query, RCODE_REFUSED)
        }
        // With the flag on, these types get an empty reply for that one package, so it only
        // receives A results.
        if (qaIpv4OnlyChrome && appPackage == "com.android.chrome" &&
            query.question.type in setOf(TYPE_AAAA, TYPE_SVCB, TYPE_HTTPS)
        ) {
            return SmartDnsWire.encodeResponse(query)
        }
        // Apart from A, AAAA and CNAME, only SVCB and HTTPS on the VIA_TOSHA_WSS route get an
        // empty reply; for example, MX is NOTIMP on every route.
        if (query.question.type !in setOf(TYPE_A, TYPE_AAAA, TYPE_CNAME)) {
            return if (query.question.type in setOf(TYPE_SVCB, TYPE_HTTPS) && decision.exit == SmartExit.VIA_TOSHA_WSS) {
                SmartDnsWire.encodeResponse(query)
            } else {
                SmartDnsWire.encodeResponse(query, RCODE_NOTIMP)
            }
        }
        if (query.question.type == TYPE_AAAA && decision.exit == SmartExit.VIA_TOSHA_WSS) {
            return SmartDnsWire.encodeResponse(query)
        }

        val egress = when (decision.exit) {
            SmartExit.VIA_TOSHA_WSS -> SmartDnsUpstreamEgress.VIA_TOSHA_WSS
            SmartExit.DIRECT_ANDROID -> SmartDnsUpstreamEgress.ANDROID_DIRECT
            SmartExit.BLOCK -> return SmartDnsWire.encodeResponse(query, RCODE_REFUSED)
        }
        // The key includes the app and the egress, so the same host asked by two apps is resolved
        // and cached separately.
        val cacheKey = SmartDnsPositiveCache.Key(
            host = fqdn,
            type = query.question.type,
            appPackage = appPackage,
            egress = egress,
            recursionDesired = query.recursionDesired,
        )
        positiveCache.lookup(cacheKey, nowMs)?.let { cached ->
            return renderSelected(query, decision, egress, cacheKey, cached, appPackage, nowMs)
        }
        val future = CompletableFuture<SmartDnsResolvedWireAnswer>()
        // putIfAbsent makes exactly one caller the resolver for this key; every other caller
        // receives the existing future.
        val existing = inFlight.putIfAbsent(cacheKey, future)
        if (existing != null) {
            // Another request for the same key is already resolving; wait for its result.
            val joined = try {
                // The wait is capped at six seconds; a timeout, an interruption or a null
                // completion from a failed resolver all end in SERVFAIL.
                existing.get(6L, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                null
            } catch (_: Exception) {
                null
            }
            if (joined == null) return SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
            return renderSelected(query, decision, egress, cacheKey, joined, appPackage, nowMs)
        }
        try {
            // The cache is checked again because an earlier resolver may have stored its answer
            // and removed its entry between the first lookup and putIfAbsent.
            val selected = positiveCache.lookup(cacheKey, nowMs) ?: run {
                val raw = try {
                    upstream.query(query, egress)
                } catch (_: Exception) {
                    null
                } ?: return SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
                SmartDnsWire.decodeTrustedAnswer(query, raw)
            }
            return renderSelected(query, decision, egress, cacheKey, selected, appPackage, nowMs)
                .also { future.complete(selected) }
        } finally {
            // Completing with null does nothing after a success, but on an early return or an
            // exception it releases waiters with SERVFAIL; removal by value leaves a newer entry
            // untouched.
            future.complete(null)
            inFlight.remove(cacheKey, future)
        }
    }

    private fun renderSelected(
        query: SmartDnsWireQuery,
        decision: SmartRouteDecision,
        egress: SmartDnsUpstreamEgress,
        cacheKey: SmartDnsPositiveCache.Key,
        selected: SmartDnsResolvedWireAnswer,
        appPackage: String?,
        nowMs: Long,
    ): ByteArray {
        val fqdn = query.question.host
        // A direct answer must not resolve through a protected name.
        if (egress == SmartDnsUpstreamEgress.ANDROID_DIRECT && selected.cnameChain.any(routes::protects)) {
            return SmartDnsWire.encodeResponse(query, RCODE_REFUSED)
        }
        if (selected.rcode == RCODE_NXDOMAIN) return SmartDnsWire.encodeResponse(query, RCODE_NXDOMAIN)
        if (selected.rcode != RCODE_NOERROR) return SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
        val type = selected.type
            ?: return SmartDnsWire.encodeResponse(query)
        // A missing TTL becomes 0 and long TTLs are capped at one day, so 172800 becomes 86400.
        val ttlSeconds = (selected.ttlSeconds ?: 0L).coerceAtMost(86_400L)
        if (type == TYPE_CNAME) {
            val canonical = selected.canonicalName
                ?: return SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
            // A tunnelled name may only alias to another protected name; any other target gives
            // SERVFAIL and is not cached.
            if (decision.exit == SmartExit.VIA_TOSHA_WSS && !routes.protects(canonical)) {
                return SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
            }
            positiveCache.store(cacheKey, selected, nowMs)
            return SmartDnsWire.encodeResponse(
                query,
                answer = SmartDnsWireAnswer(TYPE_CNAME, ttlSeconds, SmartDnsWire.encodeCnameTarget(canonical)),
            )
        }

        var bytes = selected.rdata
            ?: return SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
        when (type) {
            TYPE_A -> {
                // Masking with 0xFF turns signed bytes into 0..255, so the byte -64 prints as 192.
                val ipv4 = bytes.joinToString(".") { it.toInt().and(0xFF).toString() }
                when (val plan = plans.onVerifiedA(appPackage, fqdn, ipv4, nowMs, ttlSeconds * 1_000L)) {
                    is SmartDnsPlan.DirectAnswer -> Unit
                    is SmartDnsPlan.FakeAnswer -> {
                        val octets = plan.fakeIpv4.split('.')
                        if (octets.size != 4) throw SmartDnsWireException("Bad fake IPv4")
                        // Each octet goes through toInt and then toByte, so 200 becomes the byte
                        // -56; a non-numeric octet throws, and handleUdp answers that with
                        // SERVFAIL.
                        bytes = octets.map { it.toInt().toByte() }.toByteArray()
                    }
                    is SmartDnsPlan.Block -> return SmartDnsWire.encodeResponse(query, RCODE_SERVFAIL)
                }
            }
            TYPE_AAAA -> {
                // AAAA data is released only on the direct route; the thrown wire error becomes
                // SERVFAIL in handleUdp.
                if (decision.exit != SmartExit.DIRECT_ANDROID) throw SmartDnsWireException("Protected IPv6 direct-leak guard")
            }
            else -> throw SmartDnsWireException("Unrecognized upstream record type")
        }
        // The cache keeps the upstream answer rather than the rewritten bytes, so a later hit runs
        // the plan again.
        positiveCache.store(cacheKey, selected, nowMs)
        return SmartDnsWire.encodeResponse(query, answer = SmartDnsWireAnswer(type, ttlSeconds, bytes))
    }
}
