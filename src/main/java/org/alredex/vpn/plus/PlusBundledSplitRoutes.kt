package org.alredex.vpn.plus

object PlusBundledSplitRoutes {
    /**
     * A new list is built on each call, so callers can hold their own copy.
     */
    fun routes(): List<PlusSplitRoute> = listOf(
        // DNS.
        PlusSplitRoute("1.1.1.1", 32),
        PlusSplitRoute("8.8.8.8", 32),

        // Telegram.
        PlusSplitRoute("91.108.4.0", 22),
        PlusSplitRoute("91.108.8.0", 22),
        PlusSplitRoute("91.108.12.0", 22),
        PlusSplitRoute("91.108.16.0", 22),
        PlusSplitRoute("91.108.20.0", 22),
        PlusSplitRoute("91.108.56.0", 22),
        PlusSplitRoute("149.154.160.0", 20),

        // Google/YouTube.
        PlusSplitRoute("64.233.160.0", 19),
        PlusSplitRoute("74.125.0.0", 16),
        PlusSplitRoute("108.177.0.0", 17),
        PlusSplitRoute("142.250.0.0", 15),
        PlusSplitRoute("142.251.0.0", 16),
        PlusSplitRoute("172.217.0.0", 16),
        PlusSplitRoute("172.253.0.0", 16),
        PlusSplitRoute("173.194.0.0", 16),
        PlusSplitRoute("192.178.0.0", 15),
        PlusSplitRoute("209.85.128.0", 17),
        PlusSplitRoute("216.58.192.0", 19),
        PlusSplitRoute("216.239.32.0", 19),

        // Meta/WhatsApp.
        PlusSplitRoute("31.13.24.0", 21),
        PlusSplitRoute("31.13.64.0", 18),
        PlusSplitRoute("57.144.0.0", 14),
        PlusSplitRoute("129.134.0.0", 16),
        PlusSplitRoute("157.240.0.0", 16),
        PlusSplitRoute("179.60.192.0", 22),
        PlusSplitRoute("185.60.216.0", 22),

        // Twitter/X.
        PlusSplitRoute("104.244.40.0", 21),
    )
}
