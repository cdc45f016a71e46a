/*
 * Callable reference that binds a receiver and forwards each PlusRollbackState it is invoked with
 * to onRollbackState; a receiver that is not a SettingsActivity makes invoke throw.
 */
package org.alredex.vpn.plus

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CheckRollbackRef(receiver: Any) : FunctionReferenceImpl(1, receiver, SettingsActivity::class.java, "onRollbackState", "onRollbackState(Lorg/alredex/vpn/plus/PlusRollbackState;)V", 0), (PlusRollbackState) -> Unit {
    override fun invoke(p1: PlusRollbackState) = (receiver as SettingsActivity).onRollbackState(p1)
}
