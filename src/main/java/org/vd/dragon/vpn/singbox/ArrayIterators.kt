/*
 * Adapt Kotlin lists to libbox's iterator interfaces. Each walks its list once from index 0, and
 * calling next past the end throws IndexOutOfBoundsException.
 */
package org.vd.dragon.vpn.singbox

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.StringIterator

class ArrayStringIterator(private val list: List<String>) : StringIterator {
    private var index = 0

    override fun hasNext(): Boolean = index < list.size

    /**
     * Returns the current item, then moves the index on.
     */
    override fun next(): String = list[index++]
}

class ArrayNetworkInterfaceIterator(private val list: List<NetworkInterface>) : NetworkInterfaceIterator {
    private var index = 0

    override fun hasNext(): Boolean = index < list.size

    override fun next(): NetworkInterface = list[index++]
}
