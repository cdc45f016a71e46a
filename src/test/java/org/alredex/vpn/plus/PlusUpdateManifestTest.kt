/*
 * Feeds PlusUpdateManifest.parse and PlusRollbackApk.parse a valid JSON release description with
 * one field changed, added or removed at a time. Each check asserts either the parsed values or
 * the exact IllegalArgumentException message. manifest and rollback share one edit rule: a null
 * value removes the key, and anything else replaces it. The main APK and the rollback entry use
 * different messages, so each check pins which validator refused the input.
 */
package org.alredex.vpn.plus

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlusUpdateManifestTest {
    /**
     * 64 lowercase hex characters, the shape both digests must have.
     */
    private val sha = "0123456789abcdef".repeat(4)
    /**
     * The prefix every accepted APK URL starts with; tests append file names and sub-paths.
     */
    private val apk = "https://cdn.vpn-updates.example/android/plus/"

    private fun manifest(vararg edits: Pair<String, Any?>) = JSONObject(
        mapOf(
            "schema" to "tosha-vpn-android-release.v1",
            "package" to "org.alredex.vpn.plus",
            "version_name" to "0.2.5",
            "version_code" to 27,
            "size_bytes" to 1000,
            "apk_url" to apk + "plus-27.apk",
            "apk_sha256" to sha,
            "signer_certificate_sha256" to sha,
        ),
    ).apply { edits.forEach { (k, v) -> if (v == null) remove(k) else put(k, v) } }.toString()

    private fun rollback(vararg edits: Pair<String, Any?>) = JSONObject(
        mapOf("label" to " Stable 0.2.3 ", "size_bytes" to 900, "apk_url" to apk + "plus-25.apk", "apk_sha256" to sha),
    ).apply { edits.forEach { (k, v) -> if (v == null) remove(k) else put(k, v) } }

    /**
     * A block that returns normally, or throws another type, fails the test on the cast.
     */
    private fun error(block: () -> Any) = (runCatching(block).exceptionOrNull() as IllegalArgumentException).message

    private fun parse(vararg edits: Pair<String, Any?>) = PlusUpdateManifest.parse(manifest(*edits))

    @Test
    fun manifestIdentityVersionAndSize() {
        val m = parse()
        assertEquals(27L, m.versionCode)
        assertEquals("0.2.5", m.versionName)
        assertEquals(1000L, m.sizeBytes)
        // Absent release notes parse as empty text, and an absent rollback entry as null.
        assertEquals("", m.releaseNotes)
        assertNull(m.rollbackApk)
        assertEquals("Неизвестный формат обновления", error { parse("schema" to "tosha-vpn-android-release.v2") })
        assertEquals("Обновление предназначено для другого приложения", error { parse("package" to "org.alredex.vpn") })
        // Versions of two to four numeric parts pass, with an optional suffix after a hyphen or a
        // plus. One part, a leading v, five parts, a dangling hyphen or an empty part fail.
        parse("version_name" to "1.2")
        parse("version_name" to "2.0.1-beta.3")
        parse("version_name" to "1.2.3.4+b7")
        for (bad in listOf("1", "v1.2", "1.2.3.4.5", "1.2-", "1..2")) {
            assertEquals(bad, "Некорректная версия обновления", error { parse("version_name" to bad) })
        }
        // The build number must be at least 1, and the size must lie in 1..MAX_APK_BYTES
        // inclusive.
        parse("version_code" to 1)
        assertEquals("Некорректный номер сборки", error { parse("version_code" to 0) })
        parse("size_bytes" to 1)
        parse("size_bytes" to PlusUpdateManifest.MAX_APK_BYTES)
        assertEquals("Некорректный размер APK", error { parse("size_bytes" to 0) })
        assertEquals("Некорректный размер APK", error { parse("size_bytes" to PlusUpdateManifest.MAX_APK_BYTES + 1) })
    }

    @Test
    fun manifestApkUrlAndDigests() {
        // Deeper paths under the prefix are allowed.
        parse("apk_url" to apk + "sub/plus.apk")
        // Refused: plain http, another host, an explicit port (even 443), user info, a query, a
        // fragment, dot segments, another path, a name not ending in .apk, and text that is not a
        // URL.
        for (bad in listOf(
            "http://cdn.vpn-updates.example/android/plus/p.apk",
            "https://cdn.plus-updates.example/android/plus/p.apk",
            "https://cdn.vpn-updates.example:443/android/plus/p.apk",
            "https://u@cdn.vpn-updates.example/android/plus/p.apk",
            apk + "p.apk?x=1",
            apk + "p.apk#x",
            apk + "../../evil/p.apk",
            apk + "./p.apk",
            "https://cdn.vpn-updates.example/android/other/p.apk",
            apk + "p.zip",
            "not a url",
        )) {
            assertEquals(bad, "Недоверенный адрес APK", error { parse("apk_url" to bad) })
        }
        // Digests must be lowercase and exactly 64 characters; a 65-character certificate digest
        // fails.
        assertEquals("Некорректная контрольная сумма APK", error { parse("apk_sha256" to sha.uppercase()) })
        assertEquals("Некорректная контрольная сумма APK", error { parse("apk_sha256" to sha.drop(1)) })
        assertEquals("Некорректный сертификат APK", error { parse("signer_certificate_sha256" to sha + "0") })
    }

    @Test
    fun releaseNotesAndRollbackEntry() {
        // Notes longer than 4000 characters are cut to 4000, not rejected.
        assertEquals("n".repeat(4000), parse("release_notes" to "n".repeat(4001)).releaseNotes)
        assertNull(parse("rollback_apk" to JSONObject.NULL).rollbackApk)
        // The label is trimmed, and the fields are given as label, URL, digest, size, commit.
        assertEquals(
            PlusRollbackApk("Stable 0.2.3", apk + "plus-25.apk", sha, 900, "abc1234"),
            parse("rollback_apk" to rollback("source_commit" to "abc1234")).rollbackApk,
        )
        assertEquals("Некорректный размер APK отката", error { parse("rollback_apk" to rollback("size_bytes" to 0)) })

        val p = PlusRollbackApk
        // A missing or blank commit parses as null; 40 hex characters and a 160-character label
        // are the accepted maxima.
        assertNull(p.parse(rollback()).sourceCommit)
        assertNull(p.parse(rollback("source_commit" to "  ")).sourceCommit)
        p.parse(rollback("source_commit" to "a".repeat(40), "label" to "L".repeat(160)))
        // 104,857,600 bytes is the largest rollback size accepted; one byte more fails.
        p.parse(rollback("size_bytes" to 104_857_600L))
        // Commits must be 7 to 40 lowercase hex characters; every rejection here uses the
        // rollback-specific message.
        for ((edit, message) in listOf(
            ("label" to "   ") to "Некорректное название отката",
            ("label" to "L".repeat(161)) to "Некорректное название отката",
            ("size_bytes" to 104_857_601L) to "Некорректный размер APK отката",
            ("apk_url" to apk + "p.apk?x") to "Недоверенный адрес APK отката",
            ("apk_sha256" to sha.uppercase()) to "Некорректная контрольная сумма APK отката",
            ("source_commit" to "abc123") to "Некорректный commit отката",
            ("source_commit" to "a".repeat(41)) to "Некорректный commit отката",
            ("source_commit" to "ABC1234") to "Некорректный commit отката",
        )) {
            assertEquals(edit.toString(), message, error { p.parse(rollback(edit)) })
        }
    }
}
