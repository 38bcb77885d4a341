/*
 * Passes share links of each supported scheme to SingBoxLinkParser.parseOutbound and checks the
 * fields of the JSON outbound it builds: tag, type, server, port, credentials, TLS server name and
 * transport. Shadowsocks is checked in both of its encodings. Unsupported schemes and links
 * without a user part must throw IllegalArgumentException, and VPNParser.parseSubscription must
 * give null for such a link.
 */
package org.vd.dragon.vpn

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.dragon.vpn.singbox.SingBoxLinkParser

/** Share links become the sing-box outbound tagged "proxy" that the tunnel config is built on. */
@RunWith(RobolectricTestRunner::class)
class SingBoxLinkParserTest {
    /**
     * Standard padded Base64 of the text's bytes, matching how vmess and ss links carry their
     * payloads.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun shareLinksBecomeTheProxyOutbound() {
        // The part before @ becomes uuid, sni becomes tls.server_name, and the percent-encoded
        // path %2F is decoded to "/ws".
        val vless = SingBoxLinkParser.parseOutbound(
            "vless://0f1e2d3c-aaaa-bbbb-cccc-123456789abc@203.0.113.7:8443?security=tls&sni=cdn.example&type=ws&path=%2Fws&host=cdn.example#JP"
        )
        assertEquals("proxy", vless.getString("tag"))
        assertEquals("vless" to 8443, vless.getString("type") to vless.getInt("server_port"))
        assertEquals("0f1e2d3c-aaaa-bbbb-cccc-123456789abc", vless.getString("uuid"))
        assertEquals("cdn.example", vless.getJSONObject("tls").getString("server_name"))
        assertEquals("/ws", vless.getJSONObject("transport").getString("path"))

        // A vmess link is base64 of a JSON object: add becomes server and net becomes the
        // transport type.
        val vmess = SingBoxLinkParser.parseOutbound(
            "vmess://" + b64("""{"add":"198.51.100.2","port":"443","id":"u-1","aid":"0","net":"grpc","path":"svc","tls":"tls"}""")
        )
        assertEquals("198.51.100.2", vmess.getString("server"))
        assertEquals("grpc", vmess.getJSONObject("transport").getString("type"))

        val trojan = SingBoxLinkParser.parseOutbound("trojan://secret@198.51.100.3:443?sni=t.example#T")
        assertEquals("secret", trojan.getString("password"))
        assertEquals("t.example", trojan.getJSONObject("tls").getString("server_name"))

        // SIP002 encodes only "method:password" and leaves the host in clear, while the legacy
        // form encodes everything; both must yield the same fields.
        val sip002 = SingBoxLinkParser.parseOutbound("ss://" + b64("aes-256-gcm:pw") + "@198.51.100.4:8388#S")
        val legacy = SingBoxLinkParser.parseOutbound("ss://" + b64("aes-256-gcm:pw@198.51.100.4:8388") + "#S")
        for (ss in listOf(sip002, legacy)) {
            assertEquals(listOf("shadowsocks", "aes-256-gcm", "pw", "198.51.100.4"), listOf("type", "method", "password", "server").map(ss::getString))
        }

        // The http scheme is not a supported share link and must be rejected.
        assertThrows(IllegalArgumentException::class.java) { SingBoxLinkParser.parseOutbound("http://198.51.100.5:80") }
        // A vless link with no user part before the host has no uuid and must be rejected.
        assertThrows(IllegalArgumentException::class.java) { SingBoxLinkParser.parseOutbound("vless://198.51.100.6:443?security=tls") }
    }

    /** A subscription that is neither a share link that parses nor base64 (a link without a user part) gives null. */
    @Test
    fun unparsableSubscriptionGivesNull() {
        assertNull(VPNParser.parseSubscription("vless://198.51.100.6:443?security=tls#JP"))
    }
}
