/*
 * Finds the single app package that owns the connection a raw IP packet belongs to.
 * verifiedPackage reads the version nibble and parses IPv4 or IPv6 headers into a protocol plus
 * source and destination socket addresses. It then asks ConnectivityManager for the owning uid and
 * passes that uid's packages to PlusFlowOwnerPolicy. Android versions before Q, and any parse or
 * lookup failure, give null.
 */
package org.alredex.vpn.plus

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.net.InetAddress
import java.net.InetSocketAddress

internal class PlusFlowOwnerAttribution(
    private val context: Context,
    private val manager: ConnectivityManager,
) {
    fun verifiedPackage(raw: ByteArray): String? {
        // getConnectionOwnerUid exists only from API level 29, Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val identity = runCatching {
            // Evaluates left to right as (byte and 0xff) ushr 4, the IP version; 0x45 gives 4. An
            // empty array makes first() throw, which runCatching turns into null.
            when (raw.first().toInt() and 0xff ushr 4) {
                4 -> SmartIpv4Packets.parse(raw).let {
                    Triple(
                        it.protocol,
                        InetSocketAddress(InetAddress.getByAddress(SmartIpv4Packets.addressBytes(it.sourceIp)), it.sourcePort),
                        InetSocketAddress(InetAddress.getByAddress(SmartIpv4Packets.addressBytes(it.destinationIp)), it.destinationPort),
                    )
                }
                6 -> SmartIpv6Packets.parse(raw).let {
                    Triple(
                        it.protocol,
                        InetSocketAddress(InetAddress.getByAddress(it.sourceAddress), it.sourcePort),
                        InetSocketAddress(InetAddress.getByAddress(it.destinationAddress), it.destinationPort),
                    )
                }
                else -> null
            }
        }.getOrNull() ?: return null
        // A thrown lookup error returns null; an unmatched flow yields a negative uid, which the
        // policy rejects.
        val uid = runCatching {
            manager.getConnectionOwnerUid(identity.first, identity.second, identity.third)
        }.getOrNull() ?: return null
        // A null or failed package lookup passes null on, which the policy rejects.
        val packages = runCatching { context.packageManager.getPackagesForUid(uid) }.getOrNull()
        return PlusFlowOwnerPolicy.uniqueVisiblePackage(uid, packages)
    }
}
