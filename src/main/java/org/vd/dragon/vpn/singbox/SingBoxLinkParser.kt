/*
 * parseOutbound chooses by scheme. Vless and trojan go through URI parsing in parseLink, then
 * shareLink adds credentials, TLS and transport from the query. Vmess decodes a base64 JSON body,
 * and shadowsocks takes the SIP002 or all-base64 form. Every branch starts from base and adds tls
 * and transport objects the same way.
 */
package org.vd.dragon.vpn.singbox

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONObject

/**
 * Turns a vless, vmess, trojan or shadowsocks share link into the sing-box outbound tagged
 * "proxy"; any other link, or one without server and port, throws IllegalArgumentException.
 */
object SingBoxLinkParser {

    fun parseOutbound(url: String): JSONObject {
        val link = url.trim()
        val scheme = link.substringBefore("://").lowercase()
        return when (scheme) {
            "vless" -> shareLink(link, "vless") { put("uuid", it.userInfo).putOpt("flow", it.query["flow"]) }
            "trojan" -> shareLink(link, "trojan") { put("password", it.userInfo) }
            "vmess" -> vmess(link)
            "ss", "shadowsocks" -> shadowsocks(link)
            else -> throw IllegalArgumentException("unsupported link: $scheme")
        }
    }

    private class Link(val userInfo: String, val host: String, val port: Int, val query: Map<String, String>)

    private fun parseLink(link: String): Link {
        /**
         * The part after '#' (the node name) is dropped before parsing.
         */
        val uri = URI(link.substringBefore('#'))
        /**
         * URI gives an IPv6 host in brackets; they are stripped, so "[::1]" becomes "::1".
         */
        val host = uri.host?.removeSurrounding("[", "]")
        /**
         * A missing port is -1 in URI, which fails the 1..65535 check.
         */
        require(!host.isNullOrBlank() && uri.port in 1..65535 && !uri.userInfo.isNullOrEmpty()) { "link without user, server or port" }
        /**
         * Keys and values are URL-decoded and pairs without '=' are dropped. For a repeated key,
         * the last one wins.
         */
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('='))
        }
        return Link(uri.userInfo, host, uri.port, query)
    }

    private fun shareLink(link: String, type: String, credentials: JSONObject.(Link) -> JSONObject): JSONObject {
        val parsed = parseLink(link)
        val q = parsed.query
        // The credentials lambda runs on the base object, adding uuid (and flow) for vless or
        // password for trojan.
        val outbound = base(type, parsed.host, parsed.port).credentials(parsed)
        val security = q["security"].orEmpty()
        // Vless gets TLS only for tls or reality. Trojan gets it unless security is exactly
        // "none", including when security is absent.
        if (security == "tls" || security == "reality" || (type == "trojan" && security != "none")) {
            // The server name is sni, then peer, then the host. Only allowInsecure=1 turns on
            // insecure.
            outbound.put("tls", tls(q["sni"] ?: q["peer"] ?: parsed.host, q["allowInsecure"] == "1", q["fp"], q["alpn"]).apply {
                if (security == "reality") {
                    // Reality is nested inside the tls object, built from pbk and sid, each empty
                    // when absent.
                    put("reality", JSONObject().put("enabled", true).put("public_key", q["pbk"].orEmpty()).put("short_id", q["sid"].orEmpty()))
                }
            })
        }
        // The query key "type" picks the transport; a missing or unknown type adds none.
        transport(q["type"], q["host"], q["path"], q["serviceName"])?.let { outbound.put("transport", it) }
        return outbound
    }

    private fun vmess(link: String): JSONObject {
        // The text between "://" and '#' is base64 of a JSON object.
        val json = JSONObject(String(base64(link.substringAfter("://").substringBefore('#'))))
        val host = json.optString("add")
        // optString also turns a numeric port into text, so both "443" and 443 give 443. Anything
        // else gives 0 and fails the check.
        val port = json.optString("port").toIntOrNull() ?: 0
        require(host.isNotBlank() && port in 1..65535) { "vmess link without server or port" }
        val outbound = base("vmess", host, port)
            .put("uuid", json.optString("id"))
            .put("alter_id", json.optString("aid").toIntOrNull() ?: 0)
            .put("security", json.optString("scy").ifBlank { "auto" })
        if (json.optString("tls") == "tls") {
            // The server name is sni, then host, then the address. Insecure is always false here.
            outbound.put("tls", tls(json.optString("sni").ifBlank { json.optString("host").ifBlank { host } }, false, json.optString("fp").ifBlank { null }, json.optString("alpn").ifBlank { null }))
        }
        // "path" is passed as the service name too, so a grpc vmess gets its service name from
        // path.
        transport(json.optString("net"), json.optString("host"), json.optString("path"), json.optString("path"))?.let { outbound.put("transport", it) }
        return outbound
    }

    /** SIP002 (ss://base64(method:password)@host:port) or the whole of it in base64. */
    private fun shadowsocks(link: String): JSONObject {
        // The name after '#' and any plugin query are cut off.
        val body = link.substringAfter("://").substringBefore('#').substringBefore("/?").substringBefore('?')
        // An '@' means SIP002; otherwise the whole body is decoded from base64 first.
        val plain = if ('@' in body) body else String(base64(body))
        // Only the last '@' splits. A user part with ':' is taken as URL-encoded method:password,
        // otherwise as base64.
        val credentials = plain.substringBeforeLast('@').let { if (':' in it) decode(it) else String(base64(it)) }
        val address = plain.substringAfterLast('@')
        // The last ':' splits the address, so "[::1]:8388" gives host "::1" and port 8388.
        val host = address.substringBeforeLast(':').removeSurrounding("[", "]")
        val port = address.substringAfterLast(':').toIntOrNull() ?: 0
        require(':' in credentials && host.isNotBlank() && port in 1..65535) { "shadowsocks link without method, server or port" }
        return base("shadowsocks", host, port)
            .put("method", credentials.substringBefore(':'))
            .put("password", credentials.substringAfter(':'))
    }

    /**
     * Every outbound carries the tag "proxy".
     */
    private fun base(type: String, host: String, port: Int) =
        JSONObject().put("type", type).put("tag", "proxy").put("server", host).put("server_port", port)

    private fun tls(serverName: String, insecure: Boolean, fingerprint: String?, alpn: String?) = JSONObject()
        .put("enabled", true)
        .put("server_name", serverName)
        .put("insecure", insecure)
        .apply {
            if (!fingerprint.isNullOrBlank()) put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint))
            // ALPN is split on commas, e.g. "h2,http/1.1" becomes ["h2","http/1.1"].
            if (!alpn.isNullOrBlank()) put("alpn", org.json.JSONArray(alpn.split(',')))
        }

    private fun transport(type: String?, host: String?, path: String?, serviceName: String?): JSONObject? = when (type) {
        "ws" -> JSONObject().put("type", "ws").put("path", path.orEmpty().ifBlank { "/" }).apply {
            if (!host.isNullOrBlank()) put("headers", JSONObject().put("Host", host))
        }
        "grpc" -> JSONObject().put("type", "grpc").put("service_name", serviceName.orEmpty())
        "http", "h2" -> JSONObject().put("type", "http").put("path", path.orEmpty().ifBlank { "/" }).apply {
            // The host is split on commas into a JSON array.
            if (!host.isNullOrBlank()) put("host", org.json.JSONArray(host.split(',')))
        }
        else -> null
    }

    private fun base64(text: String): ByteArray {
        // URL-safe characters are mapped to the standard alphabet, and '=' padding is added up to
        // a multiple of 4, so 6 characters are padded to 8.
        val clean = text.trim().replace('-', '+').replace('_', '/')
        return Base64.getDecoder().decode(clean.padEnd((clean.length + 3) / 4 * 4, '='))
    }

    /**
     * URLDecoder also turns '+' into a space.
     */
    private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")
}
