/*
 * Picks an IPv4 split-routing snapshot from one of three sources in a fixed order: freshly
 * supplied network bytes, a persisted last-known-good copy from the store, then the bundled asset.
 * The companion's parse checks each candidate. It checks the byte size and the exact key set, then
 * the schema constants and the UTC timestamp. It then checks a SHA-256 embedded in the text
 * itself, and finally the routes, counts and union sections. Any mismatch throws. loadOrRetain
 * swallows parse failures from the network and stored copies so it can fall back, but lets a
 * bundled failure reach the caller.
 */
package org.alredex.vpn.plus

import android.content.Context
import java.net.Inet4Address
import java.net.InetAddress
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

private const val SNAPSHOT_ASSET = "android-light-resources.json"

private const val SNAPSHOT_SCHEMA = "tosha-vpn-android-light-resources.v1"

/**
 * parse requires the snapshot to declare exactly this value, and it also caps the length of the
 * routes array.
 */
private const val ROUTE_HARD_CAP = 6_000

/**
 * parse requires the declared client_guard to equal this value exactly.
 */
private const val CLIENT_GUARD = 8_000

/**
 * lkg is both read from and written to. bundled is the final fallback and is re-parsed on every
 * call that reaches it.
 */
class PlusSplitSnapshotRepository(
    private val lkg: PlusSplitLkgStore,
    private val bundled: ByteArray
) {
    /**
     * Uses valid network bytes once they are committed, otherwise the last known good copy,
     * otherwise the bundled asset.
     */
    fun loadOrRetain(networkBytes: ByteArray?): PlusSplitSnapshot {
        if (networkBytes != null) {
            val networkSnapshot = runCatching { parse(networkBytes) }.getOrNull()
            // Network bytes are returned only after commit reports true. If the bytes parse but
            // commit fails, control falls through to the stored copy instead.
            if (networkSnapshot != null && lkg.commit(networkBytes)) { return networkSnapshot }
        }
        // A stored copy that no longer parses is skipped silently.
        lkg.read()?.let { runCatching { parse(it) }.getOrNull()?.let { snapshot -> return snapshot } }
        // No runCatching here, so an invalid bundled asset throws out of loadOrRetain.
        return parse(bundled)
    }

    companion object {
        /**
         * The asset is read fully at construction, not on each load.
         */
        fun fromAssets(context: Context): PlusSplitSnapshotRepository =
            PlusSplitSnapshotRepository(
                SharedPreferencesPlusSplitLkgStore(context),
                context.assets.open(SNAPSHOT_ASSET).use { it.readBytes() }
            )

        /**
         * The same asset name is looked up on the classpath; requireNotNull throws if it is
         * absent.
         */
        fun bundledForTest(): PlusSplitSnapshot =
            parse(requireNotNull(PlusSplitSnapshotRepository::class.java.classLoader?.getResourceAsStream(
                SNAPSHOT_ASSET)).use { it.readBytes() })

        fun parse(bytes: ByteArray): PlusSplitSnapshot {
            // Accepts 1 byte up to 1 MiB (1024 × 1024).
            require(bytes.size in 1..1_048_576) { "недопустимый размер snapshot" }
            val text = bytes.toString(Charsets.UTF_8)
            // The final character must be a newline and is excluded from the pattern check on the
            // rest.
            require(text.endsWith("\n") && !"".toRegex().containsMatchIn(text.dropLast(1))) { "snapshot должен быть каноническим JSON" }
            val root = JSONObject(text)
            val expected = setOf("schema", "generated_at_utc", "route_hard_cap",
                "client_guard", "payload_sha256", "routes", "dns", "mandatory_domains",
                "ranked_domains", "full_snapshot", "union", "ranking", "counts",
                "core_manifest_version")
            // Set equality means no key may be missing and no extra key is allowed, while key
            // order is irrelevant.
            require(root.objectKeys() == expected) { "недопустимая схема snapshot" }
            require(root.getString("schema") == SNAPSHOT_SCHEMA)
            require(root.getString("generated_at_utc").isUtcTimestamp()) { "неканоническое время snapshot" }
            require(root.getInt("route_hard_cap") == ROUTE_HARD_CAP && root.getInt("client_guard") == CLIENT_GUARD)

            val declaredHash = root.getString("payload_sha256")
            require("".toRegex().matches(declaredHash)) { "недопустимый hash snapshot" }
            // The marker includes the trailing comma, so payload_sha256 cannot be the last key in
            // the text.
            val marker = "\"payload_sha256\":\"$declaredHash\","
            // Exactly one occurrence ensures the removal below deletes only the hash field itself.
            require(text.countOccurrences(marker) == 1) { "неканонический hash snapshot" }
            // The hash covers the text with the marker cut out, e.g.
            // {"a":1,"payload_sha256":"H","b":2} followed by a newline is hashed as {"a":1,"b":2}
            // followed by a newline.
            require(sha256(text.replace(marker, "")) == declaredHash) { "hash snapshot не совпадает" }

            val routesArray = root.getJSONArray("routes")
            require(routesArray.length() in 1..ROUTE_HARD_CAP) { "недопустимое число маршрутов" }
            val routes = (0 until routesArray.length()).map { index ->
                val value = routesArray.get(index)
                // Non-string entries are rejected rather than converted.
                require(value is String) { "маршрут snapshot должен быть строкой" }
                parseRoute(value)
            }
            // Duplicates are detected by comparing each route's cidr value.
            require(routes.map { it.cidr }.distinct().size == routes.size) { "дубли маршрутов" }

            val counts = root.getJSONObject("counts")
            require(counts.objectKeys() == setOf("routes", "raw_unique_ipv4",
                "ranked_domains", "core_domains"))
            // Only counts.routes is cross-checked; the other counts need only be present.
            require(counts.getInt("routes") == routes.size)
            val union = root.getJSONObject("union")
            require(union.objectKeys() == setOf("input_addresses", "output_addresses",
                "missing", "extra"))
            // input_addresses and output_addresses must exist but are not compared.
            require(union.getInt("missing") == 0 && union.getInt("extra") == 0)

            // The copy keeps later changes to the caller's array out of the snapshot.
            return PlusSplitSnapshot(bytes.copyOf(), declaredHash, routes)
        }

        private fun parseRoute(cidr: String): PlusSplitRoute {
            val parts = cidr.split(*charArrayOf(), limit = 2)
            require(parts.size == 2 && parts[1].matches("".toRegex())) { "недопустимый CIDR" }
            val octets = parts[0].split(*charArrayOf())
            require(octets.size == 4 && octets.all { it.matches("".toRegex()) && it.toInt() <= 255 }) { "" }
            val prefix = parts[1].toInt()
            val address = octets.fold(0L) { acc, octet -> (acc shl 8) or octet.toLong() }
            // Host bits below the prefix must be zero
            val network = address and (-1L shl (32 - prefix)) and 0xffff_ffffL
            require(network == address) { "CIDR не выровнен" }
            // A result that is not an Inet4Address is rejected with the same message as a
            // non-public range.
            val inet = InetAddress.getByName(parts[0]) as? Inet4Address
                ?: throw IllegalArgumentException("непубличный CIDR")
            require(inet.address.isPublic()) { "непубличный CIDR" }
            return PlusSplitRoute(parts[0], prefix)
        }

        /**
         * Examines only the first two address bytes. It excludes 0/8, 10/8, 127/8, 224 and above,
         * 100.64/10, 172.16/12, 169.254/16, 192.168/16 and 198.18/15.
         */
        private fun ByteArray.isPublic(): Boolean {
            val first = this[0].toInt() and 0xff
            val second = this[1].toInt() and 0xff
            return first !in setOf(0,10,127) && first < 224 && !(first == 100 && second in 64..127) &&
                !(first == 172 && second in 16..31) && !(first == 169 && second == 254) &&
                !(first == 192 && second == 168) && !(first == 198 && second in 18..19)
        }

        /**
         * Digests the UTF-8 bytes and joins the per-byte formatted strings with no separator.
         */
        private fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
                .joinToString("") { "".format(it) }
        /**
         * Key order is kept but is irrelevant to the set comparisons.
         */
        private fun JSONObject.objectKeys(): Set<String> =
            keys().asSequence().toCollection(linkedSetOf())
        /**
         * Counts non-overlapping matches, e.g. "a,b,a".split("a") yields three pieces, giving 2.
         */
        private fun String.countOccurrences(needle: String): Int = split(needle).size - 1
        private fun String.isUtcTimestamp(): Boolean {
            if (!"".toRegex().matches(this)) return false
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.isLenient = false
            format.timeZone = TimeZone.getTimeZone("UTC")
            val position = ParsePosition(0)
            // The index check ensures the entire string was consumed, not just a valid prefix.
            return format.parse(this, position) != null && position.index == length
        }
    }
}
