package org.alredex.vpn.plus

internal interface PlusSplitLkgStore { fun commit(bytes: ByteArray): Boolean; fun read(): ByteArray? }
