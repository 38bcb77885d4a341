/*
 * Builds the sing-box configuration as a JSON string with one tun inbound, a proxy and a direct
 * outbound, and DNS and route sections. build chooses the proxy outbound and the MTU, then hands
 * the DNS and routing parts to dns and route. Both of those add geo rule sets only when every file
 * from geoFiles exists in workingDir, so the two sections always agree. resolveViaPublicDns,
 * buildDnsQuery, parseDnsResponse and skipName make up a small raw-UDP resolver for A records.
 * build uses it to resolve the proxy host before the tunnel exists.
 */
package org.vd.dragon.vpn.singbox

import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.vd.dragon.vpn.approute.AppRouteRules
import org.vd.dragon.vpn.approute.AppRouteStore
import org.vd.dragon.vpn.vlessmax.VlessMaxSocks5Server

object SingBoxConfig {
    const val MTU = 9000
    const val MTU_SAFE = 1500
    /**
     * These are the tun addresses, where /30 and /126 each leave four addresses. INET6 is added
     * only when isXiaomi is false.
     */
    const val INET4 = "172.19.0.1/30"
    const val INET6 = "fdfe:dcba:9876::1/126"

    internal fun isXiaomi(): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale. The result drives the
        // MTU, the IPv6 address and the system bypass list.
        val device = (Build.MANUFACTURER + " " + Build.BRAND).lowercase(Locale.ROOT)
        return "" in device || "redmi" in device || "poco" in device
    }

    /**
     * When the link's server is a hostname, this makes blocking network lookups of up to 3 s per
     * server. stack is passed straight to the tun inbound.
     */
    fun build(url: String, globalMode: Boolean, workingDir: File, vlessMax: Boolean, stack: String = "mixed"): String {
        val proxy = if (vlessMax) {
            // VLESS-MAX mode points the proxy outbound at the local SOCKS5 server on
            // VlessMaxSocks5Server.PORT.
            JSONObject()
                .put("type", "socks")
                .put("tag", "proxy")
                .put("server", "")
                .put("server_port", VlessMaxSocks5Server.PORT)
                .put("version", "5")
        } else {
            SingBoxLinkParser.parseOutbound(url).also { outbound ->
                val host = outbound.optString("server")
                // A hostname is replaced by its IPv4 answer when one is found. domain_resolver and
                // tcp_fast_open are set either way, and tcp_fast_open later keeps the MTU at MTU.
                if (!isIpLiteral(host)) {
                    val resolved = resolveViaPublicDns(host)
                    if (resolved != null) outbound.put("server", resolved)
                    outbound.put("domain_resolver",
                        JSONObject().put("server", "dns_bootstrap").put("strategy", "prefer_ipv4"))
                    outbound.put("tcp_fast_open", true)
                }
            }
        }
        val xiaomi = isXiaomi()
        val mtu = when {
            xiaomi -> MTU_SAFE
            vlessMax -> MTU
            else -> {
                val host = proxy.optString("server")
                if (!isIpLiteral(host) || proxy.has("tcp_fast_open")) MTU else MTU_SAFE
            }
        }
        return JSONObject()
            .put(
                "log",
                JSONObject()
                    .put("level", "info")
                    .put("timestamp", true)
                    .put("output", File(workingDir, "box.log").absolutePath),
            )
            .put("dns", dns(globalMode, geoFiles(workingDir).all(File::isFile)))
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "")
                        .put("mtu", mtu)
                        .put("auto_route", true)
                        .put("strict_route", false)
                        .put("stack", stack)
                        .put("address", JSONArray().put(INET4).also { if (!isXiaomi()) it.put(INET6) })
                        .put("route_exclude_address", jsonArrayOf(INET4_ROUTE_EXCLUDE + INET6_ROUTE_EXCLUDE))
                        .put("exclude_package", jsonArrayOf(bypassPackages())),
                ),
            )
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", route(globalMode, workingDir, vlessMax))
            .put(
                "experimental",
                JSONObject().put(
                    "cache_file",
                    JSONObject().put("enabled", true).put("path", File(workingDir, "cache-1.14.db").absolutePath),
                ),
            )
            .toString()
    }

    private fun dns(globalMode: Boolean, hasGeo: Boolean): JSONObject {
        // dns_bootstrap uses the local resolver. dns_proxy sends DNS over TCP through the proxy
        // outbound.
        val servers = JSONArray().put(JSONObject().put("type", "local").put("tag", "dns_bootstrap"))
            .put(JSONObject().put("type", "tcp").put("tag", "dns_proxy").put("server", "8.8.8.8").put("server_port", 53).put("detour", "proxy"))
        val rules = JSONArray()
        // Rules match top to bottom, so the bootstrap entries for the API host and the probe
        // domains must come before the geo and catch-all rules.
        apiHost()?.let { host ->
            rules.put(JSONObject().put("domain", JSONArray().put(host)).put("server", "dns_bootstrap"))
        }
        rules.put(
            JSONObject().put("domain_suffix", jsonArrayOf(PROBE_DOMAIN_SUFFIX))
                .put("server", "dns_bootstrap"),
        )
        // Only non-global mode adds dns_local and the China/non-China split. Without geo files,
        // every other query in this mode goes to dns_local.
        if (!globalMode) {
            servers.put(JSONObject().put("type", "local").put("tag", "dns_local"))
            if (hasGeo) {
                rules.put(JSONObject().put("rule_set", "geosite-cn").put("server", "dns_local"))
                rules.put(JSONObject().put("rule_set", "geosite-geolocation-!cn").put("server", "dns_proxy"))
            }
        }
        // This rule covers lookups made by outbounds themselves and uses the same server as final.
        rules.put(JSONObject().put("outbound", "any").put("server", if (globalMode) "dns_proxy" else "dns_local"))
        return JSONObject().put("servers", servers).put("rules", rules)
            .put("final", if (globalMode) "dns_proxy" else "dns_local").put("strategy", "prefer_ipv4")
    }

    private fun route(globalMode: Boolean, workingDir: File, vlessMax: Boolean): JSONObject {
        // Order matters here. Sniffing runs first so later domain and protocol rules can see
        // sniffed hosts. DNS is then hijacked to the internal resolver, and private, API and probe
        // traffic goes direct before QUIC is rejected.
        val rules = JSONArray().put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("port", 53).put("action", "hijack-dns"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        rules.put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))
        apiHost()?.let { host ->
            rules.put(JSONObject().put("domain", JSONArray().put(host)).put("outbound", "direct"))
        }
        rules.put(
            JSONObject().put("domain_suffix", jsonArrayOf(PROBE_DOMAIN_SUFFIX))
                .put("outbound", "direct"),
        )
        rules.put(JSONObject().put("protocol", "quic").put("action", "reject"))
        val ruleSets = JSONArray()
        val geo = geoFiles(workingDir)
        // Without all geo files, no rule sets are declared and the remaining traffic falls through
        // to final proxy.
        if (geo.all(File::isFile)) {
            val geositeNotCn = "geosite-geolocation-!cn"
            ruleSets.put(localRuleSet(geositeNotCn, File(workingDir, "$geositeNotCn.srs")))
                .put(localRuleSet("geosite-cn", File(workingDir, "")))
                .put(localRuleSet("", File(workingDir, "")))
            if (globalMode) {
                rules.put(JSONObject().put("rule_set", "").put("outbound", "proxy"))
            } else {
                // Traffic is proxied only when it matches geosite-geolocation-!cn and not the
                // inverted set. The next rule sends its set direct, and anything unmatched still
                // ends at final proxy.
                rules.put(
                    JSONObject().put("type", "logical").put("mode", "and")
                        .put(
                            "rules",
                            JSONArray().put(JSONObject().put("rule_set", "").put("invert", true))
                                .put(JSONObject().put("rule_set", geositeNotCn)),
                        ).put("outbound", "proxy"),
                )
                rules.put(JSONObject().put("rule_set", "").put("outbound", "direct"))
            }
        }
        // Interface auto-detection is off only in VLESS-MAX mode. default_domain_resolver gives
        // outbounds without their own resolver the bootstrap server.
        return JSONObject().put("rules", rules).put("rule_set", ruleSets).put("auto_detect_interface", !vlessMax)
            .put("find_process", false)
            .put(
                "default_domain_resolver",
                JSONObject().put("server", "dns_bootstrap").put("strategy", "prefer_ipv4"),
            ).put("final", "proxy")
    }

    /**
     * The result becomes the tun exclude_package list, combining the isXiaomi-dependent system
     * bypass list with the user's direct packages.
     */
    private fun bypassPackages(): List<String> = AppRouteRules.excludePackages(
        AppRouteRules.systemBypass(isXiaomi()),
        AppRouteStore.directPackages(),
        "",
    )

    private fun jsonArrayOf(values: List<String>): JSONArray =
        JSONArray().also { values.forEach(it::put) }

    private fun isIpLiteral(host: String): Boolean {
        val value = host.trim().trim('.')
        if (value.isEmpty()) return false
        if (':' in value) return true
        val parts = value.split('.')
        return parts.size == 4 && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    fun resolveViaPublicDns(domain: String): String? {
        // Tries each server in turn with its own socket and returns the first IPv4 answer. null
        // means no server produced one, and IP literals come back unchanged.
        if (isIpLiteral(domain)) return domain
        val host = domain.trim().trim('.')
        val servers = arrayOf("", "", "1.1.1.1")
        for (server in servers) {
            var socket: DatagramSocket? = null
            try {
                socket = DatagramSocket().apply { soTimeout = 3000 }
                val address = InetAddress.getByName(server)
                socket.connect(address, 53)
                val query = buildDnsQuery(host)
                // A random 16-bit ID overwrites the fixed one from buildDnsQuery so that the reply
                // can be matched to this query.
                val id = dnsRandom.nextInt(0x10000)
                query[0] = (id shr 8).toByte()
                query[1] = id.toByte()
                socket.send(DatagramPacket(query, query.size, address, 53))
                // Longer replies are cut to 1024 bytes, and parsing stops at resp.length.
                val buf = ByteArray(1024)
                val resp = DatagramPacket(buf, buf.size)
                socket.receive(resp)
                val respId = ((buf[0].toInt() and 0xff) shl 8) or (buf[1].toInt() and 0xff)
                // A reply counts only if it has a full header, echoes the ID and comes from the
                // queried server's port 53. Otherwise the next server is tried.
                val ip = if (resp.length >= 12 && respId == id && resp.address == address && resp.port == 53) {
                    parseDnsResponse(buf, resp.length)
                } else {
                    null
                }
                if (ip != null) {
                    Log.i("SingBoxConfig", "resolved $host via $server -> $ip")
                    return ip
                }
            } catch (e: Throwable) {
                // Timeouts, unresolvable server names and parse errors move on to the next server.
                // finally closes the socket on every path, including the early return.
                Log.w("SingBoxConfig", "dns resolve $host via $server failed: ${e.message}")
            } finally {
                socket?.close()
            }
        }
        return null
    }

    // Builds a single-question, recursion-desired DNS query for an A record.
    private fun buildDnsQuery(domain: String): ByteArray {
        val query = ByteArrayOutputStream()
        // The fixed ID is replaced before sending. The flags set only recursion desired, with one
        // question and zero answer, authority and additional counts.
        query.write(0x12); query.write(0x34)
        query.write(0x01); query.write(0x00)
        query.write(0x00); query.write(0x01)
        query.write(0x00); query.write(0x00)
        query.write(0x00); query.write(0x00)
        query.write(0x00); query.write(0x00)
        // Each label is written as a length byte and then its ASCII bytes, so "a.bc" becomes 1 'a'
        // 2 'b' 'c'. A zero byte then ends the name, and QTYPE and QCLASS are both 1.
        for (label in domain.split('.')) {
            val labelBytes = label.toByteArray(Charsets.US_ASCII)
            query.write(labelBytes.size); query.write(labelBytes)
        }
        query.write(0x00)
        query.write(0x00); query.write(0x01)
        query.write(0x00); query.write(0x01)
        return query.toByteArray()
    }

    // Returns the first IPv4 address found in the answer section, or null.
    private fun parseDnsResponse(packet: ByteArray, len: Int): String? {
        if (len < 12) return null
        // The counts are big-endian 16-bit values at offsets 4 and 6.
        val qdcount = ((packet[4].toInt() and 0xff) shl 8) or (packet[5].toInt() and 0xff)
        val ancount = ((packet[6].toInt() and 0xff) shl 8) or (packet[7].toInt() and 0xff)
        if (ancount == 0) return null
        var pos = 12
        repeat(qdcount) {
            pos = skipName(packet, pos, len)
            // Each question is a name plus 4 bytes of type and class.
            pos += 4
        }
        repeat(ancount) {
            // Each answer has type, class, TTL and data length, 10 bytes in all, before its data.
            pos = skipName(packet, pos, len)
            if (pos + 10 > len) return null
            val rtype = ((packet[pos].toInt() and 0xff) shl 8) or (packet[pos + 1].toInt() and 0xff)
            val rdlen = ((packet[pos + 8].toInt() and 0xff) shl 8) or (packet[pos + 9].toInt() and 0xff)
            pos += 10
            if (rtype == 1 && rdlen == 4 && pos + 4 <= len) {
                return "${packet[pos].toInt() and 0xff}.${packet[pos+1].toInt() and 0xff}.${packet[pos+2].toInt() and 0xff}.${packet[pos+3].toInt() and 0xff}"
            }
            pos += rdlen
        }
        return null
    }

    // Skips a DNS name, stopping at the terminating zero label or a compression pointer.
    private fun skipName(packet: ByteArray, start: Int, len: Int): Int {
        // Example: 3 'w' 'w' 'w' 0 from start returns start + 5, and a byte of 0xC0 or above
        // returns start + 2. A name that overruns len returns a position the caller's pos + 10 >
        // len check rejects.
        var pos = start
        while (pos < len) {
            val lenByte = packet[pos].toInt() and 0xff
            if (lenByte == 0) return pos + 1
            if (lenByte and 0xC0 == 0xC0) return pos + 2
            pos += 1 + lenByte
        }
        return pos
    }

    /**
     * The host of a fixed API URL, or null on a parse failure or blank host. dns and route then
     * omit its rules.
     */
    private fun apiHost(): String? =
        runCatching { URI("https://api.panel.example/").host?.takeIf(String::isNotBlank) }.getOrNull()

    private fun geoFiles(workingDir: File) = listOf(
        File(workingDir, "geosite-geolocation-!cn.srs"),
        File(workingDir, ""),
        File(workingDir, ""),
    )

    private fun localRuleSet(tag: String, file: File): JSONObject =
        JSONObject().put("type", "local").put("tag", tag).put("format", "binary").put("path", file.absolutePath)

    /**
     * One shared generator supplies the DNS query IDs.
     */
    private val dnsRandom = SecureRandom()

    /**
     * These ranges go into the tun route_exclude_address list, IPv4 first.
     */
    private val INET4_ROUTE_EXCLUDE = listOf("", "", "", "", "", "")
    private val INET6_ROUTE_EXCLUDE = listOf("", "", "")

    /**
     * These connectivity-check suffixes are resolved by dns_bootstrap and routed direct, so
     * network checks do not depend on the proxy.
     */
    private val PROBE_DOMAIN_SUFFIX = listOf(
        "connectivitycheck.gstatic.com",
        "connectivitycheck.google.com",
        "connectivitycheck.android.com",
        "gstatic.com",
        "",
        "connectivitycheck.miui.com",
        "wifi.vivo.com.cn",
        "captive.apple.com",
    )
}
