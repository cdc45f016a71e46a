/*
 * Byte store: commit reports success, and read gives null when absent.
 */
package org.alredex.vpn.plus

interface PlusSplitLkgStore { fun commit(bytes: ByteArray): Boolean; fun read(): ByteArray? }
