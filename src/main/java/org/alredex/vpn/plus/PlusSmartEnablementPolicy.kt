package org.alredex.vpn.plus

/** Auto intent enables Smart Split even when its row predates the flag. */
object PlusSmartEnablementPolicy {
    fun enabled(saved: Boolean?, legacyMode: PlusAppSplitMode = PlusAppSplitMode.AUTO): Boolean =
        saved ?: (legacyMode == PlusAppSplitMode.AUTO)
}
