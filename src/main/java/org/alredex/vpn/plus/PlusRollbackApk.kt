/*
 * Parses one rollback APK entry from JSON. Fields are checked in order, and parsing throws on the
 * first invalid one.
 */
package org.alredex.vpn.plus

import org.json.JSONObject

data class PlusRollbackApk(
    val label: String,
    val apkUrl: String,
    val apkSha256: String,
    val sizeBytes: Long,
    val sourceCommit: String? = null,
) {
    companion object {
        /**
         * A missing required key makes getString or getLong throw JSONException. A failed check
         * throws IllegalArgumentException with the quoted message.
         */
        fun parse(root: JSONObject): PlusRollbackApk {
            // Only the label is trimmed; the URL and checksum are validated exactly as given.
            val label = root.getString("label").trim()
            require(label.isNotBlank() && label.length <= 160) { "Некорректное название отката" }
            val size = root.getLong("size_bytes")
            // The bound is inclusive, from 1 byte up to MAX_APK_BYTES.
            require(size in 1..PlusUpdateManifest.MAX_APK_BYTES) { "Некорректный размер APK отката" }
            val apkUrl = root.getString("apk_url")
            require(PlusUpdateManifest.isTrustedApkUrl(apkUrl)) { "Недоверенный адрес APK отката" }
            val sha256 = root.getString("apk_sha256")
            require(PlusUpdateManifest.isSha256(sha256)) { "Некорректная контрольная сумма APK отката" }
            return PlusRollbackApk(
                label = label,
                apkUrl = apkUrl,
                apkSha256 = sha256,
                sizeBytes = size,
                sourceCommit = root.optString("source_commit", "").takeIf { it.isNotBlank() }?.also {
                    require(Regex("[0-9a-f]{7,40}").matches(it)) { "Некорректный commit отката" }
                },
            )
        }
    }
}
