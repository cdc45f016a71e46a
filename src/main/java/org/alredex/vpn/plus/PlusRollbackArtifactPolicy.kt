/*
 * Checks a downloaded rollback APK against its manifest entry and the installed app. It throws
 * IllegalArgumentException at the first mismatch and returns normally only when every check
 * passes.
 */
package org.alredex.vpn.plus

object PlusRollbackArtifactPolicy {
    fun verify(
        rollback: PlusRollbackApk,
        installedPackage: String,
        installedVersionCode: Long,
        installedSignerDigests: Set<String>,
        artifact: PlusDownloadedArtifact,
    ) {
        // Fails with the default require message if the installed package is not the expected one.
        require(installedPackage == PlusUpdateManifest.PACKAGE_NAME)
        require(artifact.byteCount == rollback.sizeBytes) {
            "Размер APK отката не совпадает с манифестом"
        }
        require(artifact.sha256 == rollback.apkSha256) {
            "Контрольная сумма APK отката не совпадает"
        }
        // For an installed version code of 42, the next check rejects an artifact at 42 and
        // accepts 43.
        require(artifact.packageName == installedPackage) {
            "APK отката предназначен для другого приложения"
        }
        // A rollback build must still carry a higher version code than the installed one.
        require(artifact.versionCode > installedVersionCode) {
            "Для отката нужна совместимая сборка с номером выше установленного"
        }
        // Set equality, so every installed signer digest must be present with no extras, in any
        // order.
        require(artifact.signerDigests == installedSignerDigests) {
            "Сертификат APK отката не совпадает с установленным приложением"
        }
    }
}
