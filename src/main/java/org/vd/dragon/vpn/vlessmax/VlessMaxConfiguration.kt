package org.vd.dragon.vpn.vlessmax

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

data class VlessMaxConfiguration(
    val serverHost: String,
    val serverPort: Int,
    val path: String,
    val hostHeader: String,
    val sni: String,
    val allowInsecure: Boolean,
    val clientLocator: ByteArray,
    val clientLocatorHex: String,
    val uuidToken: String,
    val supportsUdpTunnel: Boolean,
    val udpMaxPayloadSize: Int,
) {
    companion object {
        fun parse(credentialUri: String): VlessMaxConfiguration {
            val uri = try {
                URI(credentialUri)
            } catch (e: Exception) {
                throw VlessMaxException("VLESSMAX 凭据 URI 无效", e)
            }
            // The null-tolerant equals rejects a URI with no scheme, and port is -1 when the URI
            // omits it, so the port must be written out.
            if (!uri.scheme.equals("vlessmax", ignoreCase = true) ||
                uri.host.isNullOrEmpty() || uri.port <= 0
            ) {
                throw VlessMaxException("VLESSMAX 凭据 URI 无效")
            }

            val query = parseQuery(uri.rawQuery)
            // client_locator 查询参数优先，其次取 user-info
            val locatorHex = (query["client_locator"]
                ?: uri.rawUserInfo?.percentDecode()
                ?: "").lowercase()
            val clientLocator = locatorHex.hexToBytes()
            if (clientLocator == null || clientLocator.size != 16) {
                throw VlessMaxException("VLESSMAX client_locator 必须为 16 字节")
            }
            // isNullOrEmpty rejects both an absent token and uuid_token= with no value.
            val uuidToken = query["uuid_token"]
            if (uuidToken.isNullOrEmpty()) {
                throw VlessMaxException("VLESSMAX 凭据缺少 uuid_token")
            }
            val path = query["path"] ?: "/"
            if (!path.startsWith("/")) {
                throw VlessMaxException("VLESSMAX WebSocket path 必须以 / 开头")
            }

            // Flags need the word true in any case, so allow_insecure=1 gives false. UDP is on
            // only when supports_udp_tunnel=true and udp_tunnel is not false. A non-numeric
            // udp_max_payload_size falls back to 1500.
            return VlessMaxConfiguration(
                serverHost = uri.host,
                serverPort = uri.port,
                path = path,
                hostHeader = query["host"] ?: uri.host,
                sni = query["sni"] ?: uri.host,
                allowInsecure = query["allow_insecure"]?.equals("true", ignoreCase = true) == true,
                clientLocator = clientLocator,
                clientLocatorHex = locatorHex,
                uuidToken = uuidToken,
                supportsUdpTunnel = query["supports_udp_tunnel"]
                    ?.equals("true", ignoreCase = true) == true &&
                    query["udp_tunnel"]?.equals("false", ignoreCase = true) != true,
                udpMaxPayloadSize = query["udp_max_payload_size"]?.toIntOrNull()
                    ?: 1500,
            )
        }

        /**
         * Segments without '=' are skipped and only the first '=' splits, so a=b=c maps a to b=c.
         * A repeated key keeps its last value.
         */
        private fun parseQuery(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrEmpty()) return emptyMap()
            val out = linkedMapOf<String, String>()
            for (part in rawQuery.split("&")) {
                val eq = part.indexOf('=')
                if (eq < 0) continue
                out[part.substring(0, eq).percentDecode()] =
                    part.substring(eq + 1).percentDecode()
            }
            return out
        }

        // 保留字面 '+'，不当作空格解码
        private fun String.percentDecode(): String =
            URLDecoder.decode(this.replace("+", "%2B"), StandardCharsets.UTF_8.name())
    }
}
