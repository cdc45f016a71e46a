/*
 * Models the rollback APK flow as one state at a time, covering checking, download and
 * verification. Available carries the found rollback, ReadyToInstall the file, and Error its
 * message.
 */
package org.alredex.vpn.plus

import java.io.File

sealed class PlusRollbackState {
    data object Idle : PlusRollbackState()
    data object Checking : PlusRollbackState()
    data object Unavailable : PlusRollbackState()
    data class Available(val rollback: PlusRollbackApk) : PlusRollbackState()
    data object Downloading : PlusRollbackState()
    data object Verifying : PlusRollbackState()
    data class ReadyToInstall(val file: File) : PlusRollbackState()
    data object PermissionRequired : PlusRollbackState()
    data class Error(val message: String) : PlusRollbackState()
}
