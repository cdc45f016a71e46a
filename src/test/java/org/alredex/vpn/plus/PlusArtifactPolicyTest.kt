/*
 * Runs PlusUpdateArtifactPolicy and PlusRollbackArtifactPolicy against copies of one downloaded
 * artifact, each copy with one or two fields changed. Each verify either returns or throws
 * IllegalArgumentException, and the error helper turns that into the message or null, so every
 * assertion fixes which check fires first. When a copy breaks two fields, the message shows the
 * earlier check: size wrong together with package wrong reports the size. The installed app has
 * versionCode 26 and signer set {signer}, and the manifest declares versionCode 27.
 */
package org.alredex.vpn.plus

import org.junit.Assert.assertEquals
import org.junit.Test

class PlusArtifactPolicyTest {
    private val pkg = "org.alredex.vpn.plus"
    private val sha = "a".repeat(64)
    private val signer = "b".repeat(64)
    private val other = "c".repeat(64)
    private val url = "https://cdn.vpn-updates.example/android/plus/p.apk"
    private val manifest = PlusUpdateManifest("0.2.5", 27, url, sha, 1000, signer, "")
    private val entry = PlusRollbackApk("Stable", url, sha, 1000)
    private val good = PlusDownloadedArtifact(1000, sha, pkg, 27, setOf(signer))

    /**
     * The cast makes any other exception type fail the test with a ClassCastException instead of
     * producing a message.
     */
    private fun error(block: () -> Unit) = runCatching(block).exceptionOrNull()?.let { (it as IllegalArgumentException).message }

    private fun update(a: PlusDownloadedArtifact, m: PlusUpdateManifest = manifest, installed: String = pkg) =
        error { PlusUpdateArtifactPolicy.verify(m, installed, 26, setOf(signer), a) }

    private fun rollback(a: PlusDownloadedArtifact, installedCode: Long = 26) =
        error { PlusRollbackArtifactPolicy.verify(entry, pkg, installedCode, setOf(signer), a) }

    @Test
    fun updateArtifactMustMatchManifestAndInstalledApp() {
        assertEquals(null, update(good))
        // A mismatched installed package gives "Failed requirement.", the message Kotlin's require
        // uses when none is given, and it is reported before any artifact field is checked.
        assertEquals("Failed requirement.", update(good, installed = "org.other"))
        // A manifest code of 26, equal to the installed 26, is refused, so an update must be
        // strictly newer.
        assertEquals("Обновление не новее установленной версии", update(good, manifest.copy(versionCode = 26)))
        assertEquals("Размер APK не совпадает с манифестом", update(good.copy(byteCount = 999, packageName = "x")))
        assertEquals("Контрольная сумма APK не совпадает", update(good.copy(sha256 = other)))
        assertEquals("APK предназначен для другого приложения", update(good.copy(packageName = "org.other")))
        // Artifact code 28 against manifest code 27 fails even though 28 is newer than the
        // installed app.
        assertEquals("Номер сборки APK не совпадает с манифестом", update(good.copy(versionCode = 28)))
        // The signer set must equal the installed set exactly: one extra digest fails, and so does
        // the empty set checked next.
        assertEquals(
            "Сертификат APK не совпадает с установленным приложением",
            update(good.copy(signerDigests = setOf(signer, other))),
        )
        assertEquals("Сертификат APK не совпадает с установленным приложением", update(good.copy(signerDigests = emptySet())))
        // This check is separate: the artifact matches the installed signer, but the manifest
        // names another certificate.
        assertEquals(
            "Сертификат APK не совпадает с манифестом",
            update(good, manifest.copy(signerCertificateSha256 = other)),
        )
    }

    @Test
    fun rollbackArtifactMustMatchEntryAndInstalledApp() {
        assertEquals(null, rollback(good))
        assertEquals(
            "Failed requirement.",
            error { PlusRollbackArtifactPolicy.verify(entry, "org.other", 26, setOf(signer), good) },
        )
        // The rollback order is size, then checksum, then package, as each pair of broken fields
        // shows.
        assertEquals("Размер APK отката не совпадает с манифестом", rollback(good.copy(byteCount = 1001, sha256 = other)))
        assertEquals("Контрольная сумма APK отката не совпадает", rollback(good.copy(sha256 = other, packageName = "x")))
        assertEquals("APK отката предназначен для другого приложения", rollback(good.copy(packageName = "org.other")))
        // An artifact code of 27 against an installed code of 27 is refused, whereas 40 passes
        // below, so any strictly higher code is accepted.
        assertEquals(
            "Для отката нужна совместимая сборка с номером выше установленного",
            rollback(good, installedCode = 27),
        )
        assertEquals(null, rollback(good.copy(versionCode = 40)))
        assertEquals(
            "Сертификат APK отката не совпадает с установленным приложением",
            rollback(good.copy(signerDigests = setOf(other))),
        )
        // The signer rules match the update path: a set with an extra digest is refused just like
        // a wholly different set.
        assertEquals(
            "Сертификат APK отката не совпадает с установленным приложением",
            rollback(good.copy(signerDigests = setOf(signer, other))),
        )
    }
}
