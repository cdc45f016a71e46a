package org.alredex.vpn.plus

data class PlusSplitRoute(val address: String, val prefixLength: Int) { val cidr get() = "$address/$prefixLength" }
