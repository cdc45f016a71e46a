/*
 * Kotlin bindings to the tosha_vpn_jni native library. The functions cover an encrypted session
 * (set up with a server public key, a hello exchange, then encrypt and decrypt), direct TCP and
 * UDP relaying tracked per integer flow id with reset and forget calls, and a dual-egress
 * classification.
 */
package org.alredex.vpn.plus

object PlusVpnNative {
    init {
        // Runs once, on first access to the object; if the library cannot load, that access fails
        // with an error.
        System.loadLibrary("tosha_vpn_jni")
    }

    external fun nativeInit(serverPublicKey: ByteArray): Boolean
    external fun nativeGetClientHello(): ByteArray?
    external fun nativeProcessServerHello(serverHello: ByteArray): Boolean
    external fun nativeEncrypt(plainText: ByteArray): ByteArray?
    external fun nativeDecrypt(cipherText: ByteArray): ByteArray?
    external fun nativeDirectTcpReset()
    external fun nativeDirectTcpFromTun(rawPacket: ByteArray): ByteArray?
    external fun nativeDirectTcpFromNetwork(flowId: Int, payload: ByteArray, elapsedMs: Long): ByteArray?
    external fun nativeDirectTcpPollRetransmit(flowId: Int, elapsedMs: Long): ByteArray?
    external fun nativeDirectTcpForget(flowId: Int)
    external fun nativeDirectTcpReadyForNetwork(flowId: Int): Boolean
    external fun nativeDirectTcpRemoteEnd(flowId: Int): ByteArray?
    external fun nativeDirectUdpReset()
    external fun nativeDirectUdpFromTun(rawPacket: ByteArray, elapsedMs: Long): ByteArray?
    external fun nativeDirectUdpFromNetwork(flowId: Int, payload: ByteArray, elapsedMs: Long): ByteArray?
    external fun nativeDirectUdpForget(flowId: Int)
    external fun nativeClassifyDualEgress(
        verifiedPackage: String?,
        verifiedDomain: String?
    ): Int
    external fun nativeDestroy()
}
