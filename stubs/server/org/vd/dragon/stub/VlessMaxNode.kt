// Stand-in for a VLESSMAX node, the server side of vpn/vlessmax/VlessMaxFlow.kt: a WebSocket over TLS on
// loopback that checks the client's auth frame, answers with the sealed bootstrap, opens the TCP target that
// the OPEN frame names and relays DATA frames to it and back, each frame sealed with AES-256-GCM.
package org.vd.dragon.stub

import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** One node: its client locator and uuid token are what a link to it must carry. */
class VlessMaxNode(private val uuidToken: String, private val path: String = "/vlessmax") {
    private val random = SecureRandom()
    private val locator = ByteArray(16).also(random::nextBytes)
    private val server = MockWebServer()
    private val host = InetAddress.getLoopbackAddress()

    fun start() {
        val password = "dragon-stub".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("dragon.stub.keyStore")).inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.useHttps(tls.socketFactory, false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == path) MockResponse().withWebSocketUpgrade(Session()) else MockResponse().setResponseCode(404)
        }
        server.start(host, 0)
    }

    fun shutdown() = server.shutdown()

    /** The share link of this node; its certificate is the stand-in's own, so the link allows it. */
    fun link(): String =
        "vlessmax://${locator.hex()}@${host.hostAddress}:${server.port}?uuid_token=$uuidToken&path=$path&allow_insecure=true#VLESSMAX"

    private inner class Session : WebSocketListener() {
        private var key: ByteArray? = null
        private var c2s = ByteArray(4)
        private var s2c = ByteArray(4)
        private var receiveSequence = 1L
        private var sendSequence = 1L
        private var target: Socket? = null

        @Synchronized
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            try {
                if (key == null) auth(webSocket, bytes.toByteArray()) else frame(webSocket, bytes.toByteArray())
            } catch (error: Exception) {
                target?.close()
                webSocket.close(1002, error.javaClass.simpleName)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            target?.close()
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            target?.close()
        }

        // 0x03 | locator16 | device nonce16 | request nonce16 | time u64 | HMAC proof32 | fingerprint32
        private fun auth(webSocket: WebSocket, wire: ByteArray) {
            require(wire.size == 121 && wire[0].toInt() == 3 && wire.copyOfRange(1, 17).contentEquals(locator)) { "auth frame" }
            val device = wire.copyOfRange(17, 33).hex()
            val request = wire.copyOfRange(33, 49).hex()
            val time = ByteBuffer.wrap(wire, 49, 8).long
            require(Math.abs(System.currentTimeMillis() / 1000 - time) <= 300) { "stale auth" }
            val canonical = listOf("WEBSOCKET", path, time.toString(), locator.hex(), device, request, wire.copyOfRange(89, 121).hex())
            require(MessageDigest.isEqual(hmac(uuidToken.toByteArray(), canonical.joinToString("\n").toByteArray()), wire.copyOfRange(57, 89))) { "proof" }

            val session = ByteArray(16).also(random::nextBytes).hex()
            random.nextBytes(c2s)
            random.nextBytes(s2c)
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val bootstrap = gson.toJson(mapOf(
                "session_id" to session,
                "aead" to mapOf("algorithm" to "AES-256-GCM", "tag_size" to 16, "nonce_prefix_c2s" to b64.encodeToString(c2s), "nonce_prefix_s2c" to b64.encodeToString(s2c)),
                "capabilities" to mapOf("udp_tunnel" to false),
            ))
            val nonce = ByteArray(12).also(random::nextBytes)
            val secret = hmac(uuidToken.toByteArray(), "vlessmax bootstrap secret v2\n$device\n$request".toByteArray())
            webSocket.send((nonce + gcm(Cipher.ENCRYPT_MODE, secret, nonce, bootstrap.toByteArray(), "vlessmax bootstrap v2".toByteArray())).toByteString())
            key = hmac(uuidToken.toByteArray(), "vlessmax session secret v1\n$session\n$device\n$request".toByteArray())
        }

        // version 1 | type | 0 | channel | stream u32 | sequence u64 | length u32, then the sealed payload
        private fun frame(webSocket: WebSocket, wire: ByteArray) {
            val header = ByteBuffer.wrap(wire, 0, 20)
            val type = wire[1].toInt()
            val sequence = header.getLong(8)
            require(wire.size >= 36 && wire[0].toInt() == 1 && sequence == receiveSequence++ && wire.size == header.getInt(16) + 36) { "frame" }
            val payload = gcm(Cipher.DECRYPT_MODE, key!!, c2s + u64(sequence), wire.copyOfRange(20, wire.size), wire.copyOfRange(0, 20))
            when (type) {
                OPEN -> open(webSocket, payload)
                DATA -> target!!.getOutputStream().write(payload)
                CLOSE, RESET -> target?.close()
                PING -> send(webSocket, PONG, 0, payload)
            }
        }

        // kind (1 TCP) | 1 | address type (1 domain, 2 IPv4, 3 IPv6) | 0 | port u16 | length u16 | address
        private fun open(webSocket: WebSocket, payload: ByteArray) {
            val buffer = ByteBuffer.wrap(payload)
            require(payload[0].toInt() == 1 && target == null) { "open" }
            val port = buffer.getShort(4).toInt() and 0xffff
            val address = payload.copyOfRange(8, 8 + (buffer.getShort(6).toInt() and 0xffff))
            val socket = if (payload[2].toInt() == 1) Socket(String(address), port) else Socket(InetAddress.getByAddress(address), port)
            target = socket
            send(webSocket, OPEN_ACK, 1, ByteArray(8))
            thread(isDaemon = true) {
                val buf = ByteArray(16384)
                runCatching {
                    while (true) {
                        val read = socket.getInputStream().read(buf)
                        if (read < 0) break
                        send(webSocket, DATA, 1, buf.copyOf(read))
                    }
                }
                runCatching { send(webSocket, CLOSE, 1, ByteArray(4)) }
            }
        }

        private fun send(webSocket: WebSocket, type: Int, stream: Int, payload: ByteArray) = synchronized(s2c) {
            val sequence = sendSequence++
            val header = ByteBuffer.allocate(20).put(1).put(type.toByte()).put(0).put(1).putInt(stream).putLong(sequence).putInt(payload.size).array()
            webSocket.send((header + gcm(Cipher.ENCRYPT_MODE, key!!, s2c + u64(sequence), payload, header)).toByteString())
        }
    }

    private companion object {
        const val OPEN = 1
        const val OPEN_ACK = 2
        const val DATA = 3
        const val CLOSE = 4
        const val RESET = 5
        const val PING = 6
        const val PONG = 7

        fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

        fun u64(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()

        fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key, "HmacSHA256"))
                doFinal(data)
            }

        fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(aad)
                doFinal(data)
            }
    }
}
