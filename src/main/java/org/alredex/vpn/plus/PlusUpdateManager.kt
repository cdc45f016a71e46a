/*
 * Checks a remote JSON manifest for a newer build or a rollback build of this app, downloads the
 * APK into the cache, checks it, and hands it to the system installer. Each check or download
 * method reports its first state on the caller's thread. It then queues the work on one shared
 * single-thread executor, so later states, including errors, arrive on that executor thread. A
 * download streams into a temporary file and checks it against the manifest's size and SHA-256.
 * The archive's package name, version code and signer digests then go to a policy object together
 * with the installed app's values. launchInstaller is the final step and takes only a file that
 * passed these checks.
 */
package org.alredex.vpn.plus

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

class PlusUpdateManager(private val context: Context) {
  /**
   * One worker thread runs queued checks and downloads one at a time, so two downloads that reuse
   * the same cache file name cannot delete or overwrite each other's files midway.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * A 3xx response is not followed, so it counts as unsuccessful and fails the status require in
   * fetchText or downloadExact.
   */
  private val client = OkHttpClient.Builder().followRedirects(false).build()
  private val packageManager: PackageManager get() = context.packageManager

  fun check(onState: (PlusUpdateState) -> Unit) {
    onState(PlusUpdateState.Checking)
    executor.execute {
      runCatching {
        val manifest = PlusUpdateManifest.parse(fetchText("https://cdn.plus-updates.example/android/plus/latest.json", 64 * 1024))
        // The result goes to onSuccess, so the callback gets either Available with the parsed
        // manifest or UpToDate.
        if (manifest.isNewerThan(installedVersionCode())) PlusUpdateState.Available(manifest) else PlusUpdateState.UpToDate
      }.onFailure { onState(PlusUpdateState.Error(it.userMessage())) }
        .onSuccess(onState)
    }
  }

  fun download(manifest: PlusUpdateManifest, onState: (PlusUpdateState) -> Unit) {
    onState(PlusUpdateState.Downloading)
    executor.execute {
      runCatching {
        val apk = downloadExact(manifest)
        // Verifying is reported from the worker thread, between the finished download and the
        // package checks.
        onState(PlusUpdateState.Verifying)
        verifyDownloaded(manifest, apk)
        PlusUpdateState.ReadyToInstall(apk)
      }.onFailure { onState(PlusUpdateState.Error(it.userMessage())) }
        .onSuccess(onState)
    }
  }

  fun checkRollback(onState: (PlusRollbackState) -> Unit) {
    onState(PlusRollbackState.Checking)
    executor.execute {
      runCatching {
        val manifest = PlusUpdateManifest.parse(fetchText("https://cdn.plus-updates.example/android/plus/latest.json", 64 * 1024))
        // A manifest without a rollback entry yields Unavailable rather than an error.
        manifest.rollbackApk?.let(PlusRollbackState::Available) ?: PlusRollbackState.Unavailable
      }.onFailure { onState(PlusRollbackState.Error(it.userMessage())) }
        .onSuccess(onState)
    }
  }

  fun downloadRollback(rollback: PlusRollbackApk, onState: (PlusRollbackState) -> Unit) {
    onState(PlusRollbackState.Downloading)
    executor.execute {
      runCatching {
        val apk = downloadExact(rollback.apkUrl, rollback.sizeBytes, rollback.apkSha256, "rollback.apk")
        onState(PlusRollbackState.Verifying)
        verifyRollbackDownloaded(rollback, apk)
        PlusRollbackState.ReadyToInstall(apk)
      }.onFailure { onState(PlusRollbackState.Error(it.userMessage())) }
        .onSuccess(onState)
    }
  }

  /**
   * Runs on the caller's thread, not the executor, and returns its state instead of using a
   * callback.
   */
  fun launchInstaller(file: File): PlusUpdateState {
    return runCatching {
      require(file.isFile) { "Проверенный APK больше не найден" }
      // On Android O and later, without install permission it only opens the settings screen and
      // returns PermissionRequired, so the caller must call this method again after the user
      // grants it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return PlusUpdateState.PermissionRequired
      }
      // getUriForFile throws if the file is outside the provider's configured paths, and getOrElse
      // turns that into an Error state.
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.updatefiles", file)
      context.startActivity(
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
      )
      // Returns ReadyToInstall again because the installer's outcome is not reported back to this
      // method.
      PlusUpdateState.ReadyToInstall(file)
    }.getOrElse { PlusUpdateState.Error(it.userMessage()) }
  }

  private fun downloadExact(manifest: PlusUpdateManifest): File {
    return downloadExact(manifest.apkUrl, manifest.sizeBytes, manifest.apkSha256, "update.apk")
  }

  // Writes into a ".part" file and renames it only after size and hash checks pass.
  private fun downloadExact(url: String, expectedSize: Long, expectedSha256: String, fileName: String): File {
    val directory = File(context.cacheDir, "plus-update").apply { mkdirs() }
    val partial = File(directory, "$fileName.part")
    val target = File(directory, fileName)
    // Deleting stale files first means a leftover from an earlier run can never be returned as
    // this download's result.
    partial.delete()
    target.delete()
    try {
      client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        require(response.isSuccessful) { "Сервер обновлений ответил ${response.code}" }
        val body = response.body ?: throw IllegalArgumentException("Сервер не передал APK")
        // contentLength is -1 when the length is unknown, for example with a chunked body; then
        // only the byte count in the loop limits the size. For example, a 9 MB header against a 10
        // MB manifest is rejected before any byte is read.
        if (body.contentLength() >= 0) {
          require(body.contentLength() == expectedSize) { "Размер APK в ответе не совпадает с манифестом" }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        body.byteStream().use { input ->
          partial.outputStream().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              copied += read
              // Checked before writing, so an oversized body stops at the first excess chunk. The
              // hard cap MAX_APK_BYTES applies even if the manifest claims more.
              require(copied <= expectedSize && copied <= PlusUpdateManifest.MAX_APK_BYTES) { "APK превышает разрешённый размер" }
              digest.update(buffer, 0, read)
              output.write(buffer, 0, read)
            }
          }
        }
        // Catches truncated bodies: expected 1000 bytes but the stream ended at 900 fails here.
        require(copied == expectedSize) { "Размер APK не совпадает с манифестом" }
        // hex() gives lowercase digits, so the manifest hash must be lowercase hex to match.
        require(digest.digest().hex() == expectedSha256) { "Контрольная сумма APK не совпадает" }
      }
      require(partial.renameTo(target)) { "Не удалось сохранить проверенный APK" }
      return target
    } catch (error: Throwable) {
      // On any failure, including a failed rename, both files are removed so no partial or
      // unchecked APK stays in the cache.
      partial.delete()
      target.delete()
      throw error
    }
  }

  private fun verifyDownloaded(manifest: PlusUpdateManifest, file: File) {
    // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
    val archive = packageManager.getPackageArchiveInfo(file.absolutePath, packageInfoFlags())
      ?: throw IllegalArgumentException("Android не распознал скачанный APK")
    // The hash is computed again from the file on disk, not from the stream, so the policy sees
    // what will actually be installed.
    PlusUpdateArtifactPolicy.verify(
      manifest = manifest,
      installedPackage = context.packageName,
      installedVersionCode = installedVersionCode(),
      installedSignerDigests = signerDigests(packageManager.getPackageInfo(context.packageName, packageInfoFlags())),
      artifact = PlusDownloadedArtifact(
        byteCount = file.length(),
        sha256 = sha256(file),
        packageName = archive.packageName,
        versionCode = archive.longVersionCodeCompat(),
        signerDigests = signerDigests(archive),
      ),
    )
  }

  /**
   * Same steps as verifyDownloaded, but the rollback record and its own policy decide what is
   * accepted.
   */
  private fun verifyRollbackDownloaded(rollback: PlusRollbackApk, file: File) {
    val archive = packageManager.getPackageArchiveInfo(file.absolutePath, packageInfoFlags())
      ?: throw IllegalArgumentException("Android не распознал скачанный APK")
    PlusRollbackArtifactPolicy.verify(
      rollback = rollback,
      installedPackage = context.packageName,
      installedVersionCode = installedVersionCode(),
      installedSignerDigests = signerDigests(packageManager.getPackageInfo(context.packageName, packageInfoFlags())),
      artifact = PlusDownloadedArtifact(
        byteCount = file.length(),
        sha256 = sha256(file),
        packageName = archive.packageName,
        versionCode = archive.longVersionCodeCompat(),
        signerDigests = signerDigests(archive),
      ),
    )
  }

  private fun fetchText(url: String, maxBytes: Int): String {
    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
      require(response.isSuccessful) { "Сервер обновлений ответил ${response.code}" }
      val body = response.body ?: throw IllegalArgumentException("Сервер не передал описание обновления")
      return body.byteStream().use { input ->
        val bytes = ByteArrayOutputStream()
        while (true) {
          val next = input.read()
          if (next < 0) break
          // Checked before writing, so exactly maxBytes bytes are accepted: with 65536, byte 65537
          // fails.
          require(bytes.size() < maxBytes) { "Описание обновления слишком большое" }
          bytes.write(next)
        }
        bytes.toByteArray().toString(Charsets.UTF_8)
      }
    }
  }

  /**
   * Flags 0 is enough here because only the version code is read.
   */
  private fun installedVersionCode(): Long =
    packageManager.getPackageInfo(context.packageName, 0).longVersionCodeCompat()

  /**
   * The signing-certificates flag exists only from Android P on, so older versions use the
   * deprecated signatures flag.
   */
  private fun packageInfoFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  private fun signerDigests(info: PackageInfo): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.apkContentsSigners?.toList().orEmpty()
    } else {
      @Suppress("DEPRECATION") info.signatures?.toList().orEmpty()
    }
    // An empty signer list is rejected so the policy never compares two empty sets.
    require(signatures.isNotEmpty()) { "Не удалось определить сертификат APK" }
    // Each certificate's encoded bytes become one lowercase hex SHA-256 string; the set drops
    // duplicates.
    return signatures.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }.toSet()
  }

  private fun PackageInfo.longVersionCodeCompat(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

  /**
   * Streams the file in buffer-sized chunks, so the whole APK is never held in memory.
   */
  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().hex()
  }

  /**
   * Each byte becomes two hex digits; negative bytes format as unsigned, so -1 gives "ff".
   */
  private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
  /**
   * A null or blank message falls back to a fixed generic text, so the UI always has something to
   * show.
   */
  private fun Throwable.userMessage(): String = message?.takeIf { it.isNotBlank() } ?: "Не удалось проверить обновление. Попробуйте позже."
}
