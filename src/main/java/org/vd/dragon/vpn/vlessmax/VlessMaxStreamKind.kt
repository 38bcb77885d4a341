/*
 * Stream kinds for flows; value is the first byte openPayload writes.
 */
package org.vd.dragon.vpn.vlessmax

internal enum class VlessMaxStreamKind(val value: Byte) {
    TCP(0x01),
    UDP(0x02)
}
