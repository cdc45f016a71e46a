/*
 * Reports bad DNS wire data as an IllegalArgumentException subtype.
 */
package org.alredex.vpn.plus

class SmartDnsWireException(message: String) : IllegalArgumentException(message)
