/*
 * Describes a flow destination as an IPv4 address, a domain or an IPv6 address plus a port. It
 * encodes the destination into the bytes that open a flow and into a string key that groups UDP
 * traffic per target.
 */
package org.vd.dragon.vpn.vlessmax

import java.io.ByteArrayOutputStream

internal sealed class VlessMaxTarget(val port: Int) {
    class Ipv4(val value: ByteArray, port: Int) : VlessMaxTarget(port)
    class Domain(val value: String, port: Int) : VlessMaxTarget(port)
    class Ipv6(val value: ByteArray, port: Int) : VlessMaxTarget(port)

    fun openPayload(kind: VlessMaxStreamKind): ByteArray {
        val addressType: Int
        val address: ByteArray
        when (this) {
            is Ipv4 -> {
                addressType = 2
                address = value
                if (address.size != 4) throw VlessMaxException("VLESSMAX IPv4 长度无效")
            }
            is Domain -> {
                addressType = 1
                address = value.toByteArray(Charsets.UTF_8)
                if (address.isEmpty() || address.size > 255) throw VlessMaxException("VLESSMAX 目标域名无效")
            }
            is Ipv6 -> {
                addressType = 3
                address = value
                if (address.size != 16) throw VlessMaxException("VLESSMAX IPv6 长度无效")
            }
        }
        return ByteArrayOutputStream().apply {
            write(byteArrayOf(kind.value, 0x01, addressType.toByte(), 0x00))
            writeUInt16(port)
            writeUInt16(address.size)
            write(address)
        }.toByteArray()
    }

    /**
     * Arrays do not compare by content, so addresses are keyed by hex. Domains are lowercased so
     * that "Example.com:53" and "example.com:53" both key as "d:example.com:53".
     */
    fun key(): String = when (this) {
        is Ipv4 -> "4:${value.toHex()}:$port"
        is Domain -> "d:${value.lowercase()}:$port"
        is Ipv6 -> "6:${value.toHex()}:$port"
    }
}
