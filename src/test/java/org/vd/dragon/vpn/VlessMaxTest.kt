package org.vd.dragon.vpn

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.vd.dragon.stub.ApiServer.Node
import org.vd.dragon.stub.VlessMaxNode
import org.vd.dragon.vpn.vlessmax.VlessMaxConfiguration
import org.vd.dragon.vpn.vlessmax.VlessMaxException
import org.vd.dragon.vpn.vlessmax.VlessMaxFlow
import org.vd.dragon.vpn.vlessmax.VlessMaxSocks5Server
import org.vd.dragon.vpn.vlessmax.VlessMaxStreamKind
import org.vd.dragon.vpn.vlessmax.VlessMaxTarget

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VlessMaxTest {
    /** Each test runs as a process of its own, and leaves no VPN behind for the next. */
    @Before
    @After
    fun newProcess() = VpnSystem.reset()

    /** A vlessmax:// node connects through the app's SOCKS5 server, whose streams its flow carries to the target. */
    @Test
    fun vlessMaxNodeCarriesASocksStreamToItsTarget() {
        val loopback = InetAddress.getLoopbackAddress()
        // Port 0 takes a free port. The server is bound to loopback with a backlog of 1.
        val target = ServerSocket(0, 1, loopback)
        // This echoes one connection back through a 4-byte buffer. As a daemon, it does not keep
        // the JVM alive.
        thread(isDaemon = true) { target.accept().use { it.getInputStream().copyTo(it.getOutputStream(), 4) } }
        val node = VlessMaxNode("token-${System.nanoTime()}").apply { start() }
        val (activity, home) = launchHome(listOf(Node("VLESSMAX 01", loopback.hostAddress!!, 443, node.link(), "vm-01")))
        connect(activity, home)
        // A vlessmax node is reached through a socks outbound to the app's local SOCKS5 server,
        // not a sing-box protocol outbound.
        assertEquals("socks", singBoxConfig().getJSONArray("outbounds").getJSONObject(0).getString("type"))

        // What sing-box's socks outbound does with a stream from the tun.
        Socket(loopback, VlessMaxSocks5Server.PORT).use { socks ->
            val input = DataInputStream(socks.getInputStream())
            val output = socks.getOutputStream()
            // The SOCKS5 greeting is version 5 and one method, 0 (no authentication). The reply
            // picks method 0.
            output.write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also(input::readFully))
            // This is a CONNECT request: version 5, command 1, reserved 0, address type 1 (IPv4),
            // four address bytes, then the port big-endian. For example, port 40000 is sent as
            // 0x9C 0x40.
            output.write(byteArrayOf(5, 1, 0, 1) + loopback.address + byteArrayOf((target.localPort shr 8).toByte(), target.localPort.toByte()))
            // An IPv4 reply is 10 bytes: 4 header, 4 address, 2 port. Byte 1 is the reply code,
            // and 0 means success.
            assertEquals(0, ByteArray(10).also(input::readFully)[1].toInt())
            // The echo coming back proves bytes cross the flow in both directions.
            output.write("ping".toByteArray())
            assertEquals("ping", String(ByteArray(4).also(input::readFully)))
        }
        node.shutdown()
    }

    /** A node that closes the WebSocket without a CLOSE frame (here on a stale token) ends the flow: its connect fails. */
    @Test
    fun nodeClosingTheWebSocketEndsTheFlow() {
        val node = VlessMaxNode("token-now").apply { start() }
        // A token the node does not hold makes it drop the WebSocket.
        val link = VlessMaxConfiguration.parse(node.link().replace("token-now", "token-old"))
        val results = LinkedBlockingQueue<Any>()
        val service = Robolectric.buildService(XVPNService::class.java).get()
        VlessMaxFlow(service, link, VlessMaxStreamKind.TCP, VlessMaxTarget.Ipv4(byteArrayOf(127, 0, 0, 1), 9), ByteArray(32), {}, { results.put("closed") })
            .connect { results.put(it ?: "connected") }
        // The 10-second poll turns a hang into a failure.
        assertTrue(results.poll(10, TimeUnit.SECONDS) is VlessMaxException)
        node.shutdown()
    }

    /** vlessmax:// links: the locator may come as user info, sni and Host default to the host, UDP needs both flags. */
    @Test
    fun vlessMaxLinksParseOrAreRefused() {
        // A 32-hex-digit locator is 16 bytes. A 2-byte locator such as "00ff" is refused below.
        val locator = "00112233445566778899aabbccddeeff"
        val link = VlessMaxConfiguration.parse("vlessmax://$locator@node.example:8443?uuid_token=t%2Bk&path=/ws&supports_udp_tunnel=true")
        // sni and the Host header default to the host, and uuid_token is URL-decoded, so %2B
        // becomes "+".
        assertEquals(listOf("node.example", "node.example", "/ws", "t+k"), listOf(link.sni, link.hostHeader, link.path, link.uuidToken))
        // allowInsecure defaults to false. UDP is on with supports_udp_tunnel alone when
        // udp_tunnel is absent.
        assertEquals(Triple(8443, true, false), Triple(link.serverPort, link.supportsUdpTunnel, link.allowInsecure))
        // An explicit udp_tunnel=false turns UDP off despite supports_udp_tunnel=true.
        assertEquals(false, VlessMaxConfiguration.parse("vlessmax://$locator@n.example:1?uuid_token=t&supports_udp_tunnel=true&udp_tunnel=false").supportsUdpTunnel)
        // These are refused: no uuid_token, a short locator, a path without a leading "/", and a
        // scheme other than vlessmax.
        for (bad in listOf("vlessmax://$locator@n.example:1", "vlessmax://00ff@n.example:1?uuid_token=t", "vlessmax://$locator@n.example:1?uuid_token=t&path=ws", "vless://$locator@n.example:1?uuid_token=t")) {
            assertThrows(VlessMaxException::class.java) { VlessMaxConfiguration.parse(bad) }
        }
    }
}
