/*
 * Checks a downloaded APK against the parsed manifest and the installed app. The first failed
 * require throws IllegalArgumentException, so returning normally means every check passed.
 */
package org.alredex.vpn.plus

object PlusUpdateArtifactPolicy {
    fun verify(
        manifest: PlusUpdateManifest,
        installedPackage: String,
        installedVersionCode: Long,
        installedSignerDigests: Set<String>,
        artifact: PlusDownloadedArtifact
    ) {
        // This check has no message, so its failure carries Kotlin's default "Failed requirement."
        // text.
        require(installedPackage == PlusUpdateManifest.PACKAGE_NAME)
        require(manifest.isNewerThan(installedVersionCode)) {
            "Обновление не новее установленной версии"
        }
        require(artifact.byteCount == manifest.sizeBytes) { "Размер APK не совпадает с манифестом" }
        require(artifact.sha256 == manifest.apkSha256) { "Контрольная сумма APK не совпадает" }
        require(artifact.packageName == installedPackage) { "APK предназначен для другого приложения" }
        require(artifact.versionCode == manifest.versionCode) { "Номер сборки APK не совпадает с манифестом" }
        require(artifact.versionCode > installedVersionCode) { "APK не новее установленной версии" }
        // The signer sets must be equal as sets, so an extra or missing digest fails. The next
        // check then ties the manifest's single digest to that same set.
        require(artifact.signerDigests == installedSignerDigests) { "Сертификат APK не совпадает с установленным приложением" }
        require(manifest.signerCertificateSha256 in artifact.signerDigests) { "Сертификат APK не совпадает с манифестом" }
    }
}
