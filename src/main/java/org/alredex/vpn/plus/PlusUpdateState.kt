/*
 * Closed set of update-flow states. Available carries the found manifest, ReadyToInstall the
 * downloaded file and Error a message, while the other six states carry no data.
 */
package org.alredex.vpn.plus

import java.io.File

sealed class PlusUpdateState {
    data object Idle : PlusUpdateState()
    data object Checking : PlusUpdateState()
    data object UpToDate : PlusUpdateState()
    data object PermissionRequired : PlusUpdateState()
    data class Available(val manifest: PlusUpdateManifest) : PlusUpdateState()
    data object Downloading : PlusUpdateState()
    data object Verifying : PlusUpdateState()
    data class ReadyToInstall(val file: File) : PlusUpdateState()
    data class Error(val message: String) : PlusUpdateState()
}
