/*
 * Runs the update manager against the update server through check, download, verification and
 * installer hand-off, and through the rollback path. The run helper turns the manager's callback
 * into a list of states and waits for the first state that is not a progress state. Before each
 * test the installed package gets the server's signing certificate. declareArchive then tells the
 * package manager what the file at a given download path contains, so the manager's signature and
 * version checks see it.
 */
package org.alredex.vpn.plus

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Updates and rollback against the update stand-in (stubs/standin.py, started by stubs/run.sh).
 * Robolectric can't read an APK or give the app a signing certificate, so the test declares both
 * from the stand-in's signing certificate; the manager's own checks run on the downloaded bytes.
 */
@RunWith(RobolectricTestRunner::class)
class PlusUpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(app.packageManager)
    private val manager = PlusUpdateManager(app)
    /**
     * DER bytes of the expected signing certificate, read from the build's target directory, so
     * the suite needs those files in place.
     */
    private val signer = File("target/stubs/signer.der").readBytes()

    @Before
    fun installedSignedApp() {
        // Gives the installed app the same certificate the good archives are declared with; the
        // mismatch test compares against this.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(signer)
    }

    @Test
    fun updateIsCheckedDownloadedVerifiedAndHandedToTheInstaller() {
        // check reports Checking first and ends with Available carrying the parsed manifest.
        val checked = run<PlusUpdateState> { manager.check(it) }
        assertEquals(PlusUpdateState.Checking, checked.first())
        val manifest = (checked.last() as PlusUpdateState.Available).manifest
        assertEquals("0.2.5-fleet-pilot", manifest.versionName)

        // Declared before download so that the archive at that cache path reports this version
        // code and certificate when the manager inspects it.
        declareArchive("update.apk", manifest.versionCode, signer)
        val downloaded = run<PlusUpdateState> { manager.download(manifest, it) }
        // Download reports Downloading, then Verifying, and ends in ReadyToInstall; the saved file
        // hashes to the manifest's digest.
        assertEquals(listOf(PlusUpdateState.Downloading, PlusUpdateState.Verifying), downloaded.dropLast(1))
        val file = (downloaded.last() as PlusUpdateState.ReadyToInstall).file
        assertEquals(manifest.apkSha256, sha256(file))

        // Without install permission the manager returns PermissionRequired and opens the
        // unknown-sources settings for this package instead of the installer.
        packages.setCanRequestPackageInstalls(false)
        assertEquals(PlusUpdateState.PermissionRequired, manager.launchInstaller(file))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:org.alredex.vpn.plus", settings.dataString)

        packages.setCanRequestPackageInstalls(true)
        // With permission it starts ACTION_VIEW with the APK MIME type on a content URI from the
        // app's update file provider, and keeps the ReadyToInstall state.
        assertEquals(PlusUpdateState.ReadyToInstall(file), manager.launchInstaller(file))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://org.alredex.vpn.plus.updatefiles/plus-update/update.apk", installer.dataString)
    }

    @Test
    fun archiveSignedByAnotherKeyIsRefused() {
        val manifest = ((run<PlusUpdateState> { manager.check(it) }.last()) as PlusUpdateState.Available).manifest
        // Same manifest, but the archive is declared with a different certificate, so download
        // ends in the certificate-mismatch Error.
        declareArchive("update.apk", manifest.versionCode, File("target/stubs/other-signer.der").readBytes())
        assertEquals(
            PlusUpdateState.Error("Сертификат APK не совпадает с установленным приложением"),
            run<PlusUpdateState> { manager.download(manifest, it) }.last(),
        )
    }

    @Test
    fun rollbackIsOfferedAndDownloaded() {
        val rollback = (run<PlusRollbackState> { manager.checkRollback(it) }.last() as PlusRollbackState.Available).rollback
        assertEquals("Откат на 0.2.3", rollback.label)

        // The rollback archive is declared with version code 28 and the matching certificate; its
        // hash must equal the rollback entry's digest.
        declareArchive("rollback.apk", 28, signer)
        val file = (run<PlusRollbackState> { manager.downloadRollback(rollback, it) }.last() as PlusRollbackState.ReadyToInstall).file
        assertEquals(rollback.apkSha256, sha256(file))
    }

    /** Runs one manager step and returns every state it reported, up to its last. */
    private fun <T> run(step: ((T) -> Unit) -> Unit): List<T> {
        // A blocking queue lets the manager report from another thread; each state waits up to 20
        // s, and a missing one fails with the states seen so far.
        val states = LinkedBlockingQueue<T>()
        step { states.add(it) }
        val seen = mutableListOf<T>()
        while (true) {
            val state = states.poll(20, TimeUnit.SECONDS) ?: error("no final state after $seen")
            seen += state
            // Any state whose class is not named Checking, Downloading or Verifying ends the step,
            // errors included.
            if (state!!::class.simpleName !in setOf("Checking", "Downloading", "Verifying")) return seen
        }
    }

    private fun declareArchive(name: String, versionCode: Long, certificate: ByteArray) {
        // Must match where the manager stores downloads: plus-update under the cache directory.
        val path = File(app.cacheDir, "plus-update/$name").absolutePath
        packages.setPackageArchiveInfo(path, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = versionCode
            signingInfo = signedBy(certificate)
        })
    }

    /**
     * Wraps one certificate as the package's only signer.
     */
    private fun signedBy(certificate: ByteArray): SigningInfo =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }

    /**
     * Lowercase hex, two digits per byte, the form the manifest digests must use.
     */
    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
