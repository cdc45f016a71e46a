/*
 * Parses a JSON release manifest into a data class. Any field that fails its check is rejected
 * with IllegalArgumentException, and JSONObject getters throw JSONException when a required key is
 * missing or mistyped. The parsed size, hash, version code and signer digest are what
 * PlusUpdateArtifactPolicy later compares a downloaded APK against.
 */
package org.alredex.vpn.plus

import java.net.URI
import org.json.JSONObject

data class PlusUpdateManifest(
    val versionName: String,
    val versionCode: Long,
    val apkUrl: String,
    val apkSha256: String,
    val sizeBytes: Long,
    val signerCertificateSha256: String,
    val releaseNotes: String,
    val rollbackApk: PlusRollbackApk? = null
) {
    /**
     * The comparison is strict, so an equal version code returns false.
     */
    fun isNewerThan(installedVersionCode: Long): Boolean = versionCode > installedVersionCode

    companion object {
        const val MANIFEST_URL = "https://cdn.vpn-updates.example/android/plus/latest.json"
        const val PACKAGE_NAME = "org.alredex.vpn.plus"
        /**
         * 100 MiB, that is 104,857,600 bytes, the upper bound for sizeBytes.
         */
        const val MAX_APK_BYTES = 100L * 1024L * 1024L

        fun parse(source: String): PlusUpdateManifest {
            val root = JSONObject(source)
            require(root.getString("schema") == "tosha-vpn-android-release.v1") { "Неизвестный формат обновления" }
            require(root.getString("package") == PACKAGE_NAME) { "Обновление предназначено для другого приложения" }
            val versionName = root.getString("version_name")
            // Accepts two to four dot-separated numeric parts with an optional - or + suffix, such
            // as 1.2 or 2.10.3-beta.1. A bare 3 fails.
            require(Regex("[0-9]+(?:\\.[0-9]+){1,3}(?:[-+][0-9A-Za-z.-]+)?").matches(versionName)) { "Некорректная версия обновления" }
            val versionCode = root.getLong("version_code")
            require(versionCode > 0L) { "Некорректный номер сборки" }
            val sizeBytes = root.getLong("size_bytes")
            require(sizeBytes in 1..MAX_APK_BYTES) { "Некорректный размер APK" }
            val apkUrl = root.getString("apk_url")
            require(isTrustedApkUrl(apkUrl)) { "Недоверенный адрес APK" }
            val apkSha256 = root.getString("apk_sha256")
            require(isSha256(apkSha256)) { "Некорректная контрольная сумма APK" }
            val signerDigest = root.getString("signer_certificate_sha256")
            require(isSha256(signerDigest)) { "Некорректный сертификат APK" }
            // A missing key yields an empty string, and longer text is cut to its first 4,000
            // chars.
            val releaseNotes = root.optString("release_notes", "").take(4_000)
            // A missing or JSON-null rollback_apk yields null. Any other value must be an object,
            // or getJSONObject throws.
            val rollbackApk = root.takeIf { it.has("rollback_apk") && !it.isNull("rollback_apk") }
                ?.getJSONObject("rollback_apk")
                ?.let(PlusRollbackApk::parse)
            return PlusUpdateManifest(
                versionName = versionName,
                versionCode = versionCode,
                apkUrl = apkUrl,
                apkSha256 = apkSha256,
                sizeBytes = sizeBytes,
                signerCertificateSha256 = signerDigest,
                releaseNotes = releaseNotes,
                rollbackApk = rollbackApk
            )
        }

        // Only plain HTTPS APK paths on the update host, without port, credentials, query or fragment
        internal fun isTrustedApkUrl(value: String): Boolean = runCatching {
            // Malformed input makes URI throw, which runCatching turns into false.
            val uri = URI(value)
            // The host must match exactly, so a subdomain fails. Port -1 means no explicit port,
            // so even :443 is rejected.
            uri.scheme == "https" &&
                uri.host == "cdn.vpn-updates.example" &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                uri.path == uri.normalize().path &&
                uri.path.startsWith("/android/plus/") &&
                uri.path.endsWith(".apk")
        }.getOrDefault(false)

        /**
         * Only exactly 64 lowercase hex chars pass, so an upper-case digest fails.
         */
        internal fun isSha256(value: String): Boolean = Regex("[0-9a-f]{64}").matches(value)
    }
}
