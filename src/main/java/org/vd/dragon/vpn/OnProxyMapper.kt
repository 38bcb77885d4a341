package org.vd.dragon.vpn

/**
 * Maps proxy entries of type [T] to their properties and to/from JSON.
 */
interface OnProxyMapper<T> {
    /**
     * Mappers without a reference can rely on this empty default.
     */
    fun getRef(proxy: T): String = ""
    fun getName(proxy: T): String
    fun getServer(proxy: T): String
    fun getPort(proxy: T): Int
    fun getUrl(proxy: T): String
    fun onDelay(proxy: T, delay: Long)
    fun onSelected(proxy: T, select: Boolean)
    fun onEqual(proxy1: T, proxy2: T): Boolean
    fun needTestDelay(): Boolean
    /**
     * Builds one entry of type T from its JSON form, null when the text holds none. toProxyList
     * does the same for a list.
     */
    fun toProxy(proxy: String): T?
    fun toProxyList(proxy: String): List<T>
    fun listToJson(proxyList: List<T>): String
    fun proxyToJson(proxy: T): String
}
