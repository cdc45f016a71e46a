/*
 * Keeps an opt-in queue of telemetry events on the device in private SharedPreferences, with one
 * lock shared across the process guarding every access. optIn creates the installation id, an
 * empty queue and a sequence counter. record appends events, deliveryPayload builds a JSON batch
 * from the oldest ones, and acknowledge drops events up to a sequence the caller confirms. Reads
 * prune events older than a day or stamped in the future. revoke wipes every key, so afterwards
 * every method acts as opted out.
 */
package org.alredex.vpn.plus

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class PlusFleetTelemetryStore(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * pendingEvents is counted after pruning, so calling status can also rewrite the stored queue.
     */
    fun status() = synchronized(LOCK) {
        LocalStatus(
            optedIn = enabled(),
            pendingEvents = if (enabled()) pruneQueue(System.currentTimeMillis()).length() else 0,
        )
    }

    fun installationId(): String? = synchronized(LOCK) {
        if (enabled()) prefs.getString(INSTALL_ID, null) else null
    }

    fun optIn() {
        synchronized(LOCK) {
            // Returning early keeps the existing installation id, queue and counter, so a repeated
            // opt-in does not reset them.
            if (enabled()) return
            prefs.edit()
                .putBoolean(ENABLED, true)
                .putString(INSTALL_ID, UUID.randomUUID().toString())
                .putString(QUEUE, "[]")
                .putLong(SEQUENCE, 0L)
                .apply()
        }
    }

    fun revoke() = synchronized(LOCK) {
        // Uses synchronous commit, unlike the apply calls elsewhere, and removes every key,
        // including the id and sequence counter.
        prefs.edit().clear().commit()
    }

    fun record(
        kind: PlusTelemetryEventKind,
        layer: PlusProbeLayer = PlusProbeLayer.UNKNOWN,
        verdict: PlusFleetVerdict = PlusFleetVerdict.UNKNOWN,
        atMs: Long = System.currentTimeMillis(),
    ) {
        synchronized(LOCK) {
            // Negative timestamps are ignored rather than queued.
            if (!enabled() || atMs < 0L) return
            val existing = decodeQueue()
            val items = buildList {
                for (index in 0 until existing.length()) {
                    val event = existing.optJSONObject(index) ?: continue
                    val timestamp = event.optLong("at", -1L)
                    // Keeps only events not newer than atMs and within retention; with atMs
                    // 100_000_000, an event at 20_000_000 (80_000_000 ms old) stays, but one at
                    // 10_000_000 is dropped.
                    if (timestamp in 0..atMs && atMs - timestamp <= RETENTION_MS) add(event)
                }
                // The stored counter plus one, so sequence numbers grow until the next opt-in
                // starts again from 0.
                val sequence = prefs.getLong(SEQUENCE, 0L) + 1L
                add(JSONObject().apply {
                    put("seq", sequence)
                    put("at", atMs)
                    put("kind", kind.name)
                    put("layer", layer.name)
                    put("verdict", verdict.name)
                })
            }.takeLast(CAPACITY)
            val queue = JSONArray().apply { items.forEach(::put) }
            prefs.edit()
                .putString(QUEUE, queue.toString())
                .putLong(SEQUENCE, items.last().optLong("seq", 0L))
                .apply()
        }
    }

    /**
     * Default maxEvents is 40 / 4 = 10; a value outside 1..40 returns null.
     */
    fun deliveryPayload(maxEvents: Int = CAPACITY / 4): String? = synchronized(LOCK) {
        if (!enabled() || maxEvents !in 1..CAPACITY) return null
        val id = prefs.getString(INSTALL_ID, null) ?: return null
        val source = pruneQueue(System.currentTimeMillis())
        val accepted = JSONArray()
        // Takes queue entries oldest first, but skipped entries still use up slots, so a batch can
        // hold fewer than maxEvents events.
        for (index in 0 until minOf(source.length(), maxEvents)) {
            val event = source.optJSONObject(index) ?: continue
            // An entry whose kind, layer or verdict does not name a current enum constant is left
            // out of the payload but stays queued.
            val kind = runCatching { PlusTelemetryEventKind.valueOf(event.optString("kind")) }.getOrNull()
                ?: continue
            val layer = runCatching { PlusProbeLayer.valueOf(event.optString("layer")) }.getOrNull()
                ?: continue
            val verdict = runCatching { PlusFleetVerdict.valueOf(event.optString("verdict")) }.getOrNull()
                ?: continue
            accepted.put(JSONObject().apply {
                put("seq", event.optLong("seq", 0L))
                put("at", event.optLong("at", 0L))
                put("kind", kind.name)
                put("layer", layer.name)
                put("verdict", verdict.name)
            })
        }
        JSONObject().apply {
            put("schema", 1)
            put("installation_id", id)
            put("version_code", BuildConfig.VERSION_CODE)
            put("events", accepted)
        }.toString()
    }

    /**
     * Removes events whose seq is at most upToSequence; an event missing seq reads as 0 and is
     * removed by any non-negative argument.
     */
    fun acknowledge(upToSequence: Long) {
        synchronized(LOCK) {
            if (!enabled()) return
            val existing = decodeQueue()
            val pending = JSONArray()
            for (index in 0 until existing.length()) {
                val event = existing.optJSONObject(index) ?: continue
                if (event.optLong("seq", 0L) > upToSequence) pending.put(event)
            }
            prefs.edit().putString(QUEUE, pending.toString()).apply()
        }
    }

    private fun enabled() = prefs.getBoolean(ENABLED, false)

    private fun pruneQueue(nowMs: Long): JSONArray {
        val source = decodeQueue()
        val retained = JSONArray()
        for (index in 0 until source.length()) {
            val event = source.optJSONObject(index) ?: continue
            val timestamp = event.optLong("at", -1L)
            // Drops non-object entries, entries without a valid at, future timestamps and events
            // older than RETENTION_MS.
            if (timestamp !in 0..nowMs || nowMs - timestamp > RETENTION_MS) continue
            retained.put(event)
        }
        // Writes back only when something was dropped, so an unchanged queue is not rewritten.
        if (source.length() != retained.length()) {
            prefs.edit().putString(QUEUE, retained.toString()).apply()
        }
        return retained
    }

    /**
     * A missing or malformed stored string decodes to an empty array, and the next write replaces
     * it.
     */
    private fun decodeQueue() = runCatching {
        JSONArray(prefs.getString(QUEUE, "[]") ?: "[]")
    }.getOrDefault(JSONArray())

    data class LocalStatus(val optedIn: Boolean, val pendingEvents: Int)

    companion object {
        private const val PREFERENCES = "tosha-vpn-plus-fleet-telemetry"
        private const val ENABLED = "enabled"
        private const val INSTALL_ID = "installation_id"
        private const val QUEUE = "queue"
        private const val SEQUENCE = "sequence"
        const val CAPACITY = 40
        // Events older than one day are dropped.
        private const val RETENTION_MS = 86_400_000L
        // Held in the companion, so it serializes all instances, which share one preferences file.
        private val LOCK = Any()
    }
}
