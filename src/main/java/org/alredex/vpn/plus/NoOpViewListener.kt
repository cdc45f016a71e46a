/*
 * Shared view callback that accepts any view and does nothing with it.
 */
package org.alredex.vpn.plus

import android.view.View
import kotlin.jvm.internal.Lambda

internal object NoOpViewListener : Lambda<Unit>(1), (View) -> Unit {
    override fun invoke(view: View) = Unit
}
