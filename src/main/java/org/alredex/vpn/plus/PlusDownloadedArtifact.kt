package org.alredex.vpn.plus

/**
 * What the downloaded APK on disk actually is; signerDigests are SHA-256 hex of its signing certificates.
 */
data class PlusDownloadedArtifact(
    val byteCount: Long,
    val sha256: String,
    val packageName: String,
    val versionCode: Long,
    val signerDigests: Set<String>,
)
