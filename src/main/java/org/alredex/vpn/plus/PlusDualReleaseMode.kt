package org.alredex.vpn.plus

/**
 * Gate for the dual-release path (full IPv4 capture, QA fixtures), which release builds never take.
 */
object PlusDualReleaseMode {
    /**
     * True only for a debuggable non-release build whose QA mode was asked for.
     */
    fun enabled(buildType: String, debuggable: Boolean, qaRequested: Boolean): Boolean =
        buildType != "release" && debuggable && qaRequested
}
