/*
 * Checks whether a link string names a usable node. It trims the string, matches its scheme prefix
 * without regard to case, and then applies that scheme's host check.
 */
package org.vd.dragon.node

internal object NodeLinkUrlSupport {
    fun isSupported(url: String): Boolean {
        val value = url.trim()
        if (value.isEmpty()) return false
        return when {
            // vlessmax links are accepted without any host check.
            value.startsWith("vlessmax://", ignoreCase = true) -> true
            value.startsWith("vless://", ignoreCase = true) ->
                value.contains("@") && !isPlaceholderHost(hostOf(value))
            // The vmess body is never parsed for a host, so any text after the prefix is enough.
            value.startsWith("vmess://", ignoreCase = true) ->
                value.length > "vmess://".length
            value.startsWith("trojan://", ignoreCase = true) ->
                value.contains("@") && !isPlaceholderHost(hostOf(value))
            value.startsWith("", ignoreCase = true) ->
                !isPlaceholderHost(hostOf(value))
            value.startsWith("shadowsocks://", ignoreCase = true) ->
                !isPlaceholderHost(hostOf(value))
            else -> false
        }
    }

    private fun hostOf(url: String): String {
        val raw = url.substringAfter("://", "")
            .substringAfter("@")
            .substringBefore("?")
            .substringBefore("#")
        if (raw.startsWith("[")) {
            return raw.substringAfter("[").substringBefore("]")
        }
        return raw.substringBeforeLast(":")
    }

    private fun isPlaceholderHost(host: String): Boolean {
        val value = host.trim().trim(*charArrayOf()).lowercase()
        // The check is done in lower case, so "Node.INVALID" and an empty host both count as
        // placeholders.
        return value.isEmpty() || value == "invalid" || value.endsWith(".invalid")
    }
}
