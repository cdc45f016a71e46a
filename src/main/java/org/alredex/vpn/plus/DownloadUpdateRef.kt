/*
 * Callable reference that forwards each PlusUpdateState to onUpdateState on the bound receiver;
 * the receiver is cast to SettingsActivity, so any other receiver type throws.
 */
package org.alredex.vpn.plus

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DownloadUpdateRef(receiver: Any) : FunctionReferenceImpl(1, receiver, SettingsActivity::class.java, "onUpdateState", "onUpdateState(Lorg/alredex/vpn/plus/PlusUpdateState;)V", 0), (PlusUpdateState) -> Unit {
    override fun invoke(p1: PlusUpdateState) = (receiver as SettingsActivity).onUpdateState(p1)
}
