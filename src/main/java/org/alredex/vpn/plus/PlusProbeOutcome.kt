/*
 * Lists the result kinds a PlusProbeEvidence can carry: passed, failed or skipped.
 */
package org.alredex.vpn.plus

enum class PlusProbeOutcome {
    PASS,
    FAIL,
    SKIPPED;
}
