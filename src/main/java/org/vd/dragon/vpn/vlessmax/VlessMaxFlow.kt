/*
 * Carries one TCP or UDP stream to a target over a binary OkHttp WebSocket, with its own AES-GCM
 * framing on top. connect checks its inputs and opens the socket. The listener's onOpen sends a
 * plain authentication frame with two random nonces and an HMAC proof. The node's first reply is a
 * sealed bootstrap that yields the session key and the nonce prefixes. An encrypted OPEN frame
 * then waits for OPEN_ACK, after which the connect completion fires and DATA frames flow both
 * ways. All mutable state is guarded by lock. fail and finish move the flow to CLOSED, and
 * closeNotified lets teardown and onClose run once.
 */
package org.vd.dragon.vpn.vlessmax

import android.net.VpnService
import android.util.Log
import java.net.Proxy
import java.net.URI
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Callers call connect once, may use send after the completion reports null, and end with close;
 * onData and onClose are invoked outside the lock, on OkHttp's threads or the caller's.
 */
internal class VlessMaxFlow(
    private val service: VpnService,
    private val configuration: VlessMaxConfiguration,
    private val kind: VlessMaxStreamKind,
    private val target: VlessMaxTarget,
    private val fingerprint: ByteArray,
    private val onData: (ByteArray) -> Unit,
    private val onClose: (Throwable?) -> Unit,
) {
    /**
     * NEW becomes BOOTSTRAP in onOpen, OPEN_ACK once the bootstrap is accepted, and STREAMING on a
     * valid acknowledgement. CLOSED is terminal and is set by close, fail and finish.
     */
    private enum class State { NEW, BOOTSTRAP, OPEN_ACK, STREAMING, CLOSED }
    private data class DecodedFrame(val type: FrameType, val channelId: Int, val streamId: Long, val payload: ByteArray)

    /**
     * The value is the byte at offset 1 of the 20-byte frame header.
     */
    private enum class FrameType(val value: Byte) {
        OPEN(1),
        OPEN_ACK(2),
        DATA(3),
        CLOSE(4),
        RESET(5),
        PING(6),
        PONG(7);

        companion object {
            /**
             * Returns null for an unknown byte, which decodeFrame turns into an error.
             */
            fun from(value: Byte): FrameType? = values().firstOrNull { it.value == value }
        }
    }

    /**
     * Guards state, connectCallback, the session material and both sequence counters; user
     * callbacks are invoked only after it is released.
     */
    private val lock = Any()
    private val random = SecureRandom()
    private var webSocket: WebSocket? = null
    private var client: OkHttpClient? = null
    private var connectCallback: ((Throwable?) -> Unit)? = null
    private var state = State.NEW
    /**
     * Written in onOpen and read once the bootstrap arrives, so both key derivations use the same
     * nonces that the auth frame carried.
     */
    @Volatile
    private var pendingDeviceNonce = ByteArray(0)
    @Volatile
    private var pendingRequestNonce = ByteArray(0)
    /**
     * Stays null until the bootstrap is accepted; encodeFrame and decodeFrame throw while it is
     * null.
     */
    private var sessionKey: ByteArray? = null
    /**
     * Both prefixes are 4 bytes; each is followed by an 8-byte big-endian sequence number to form
     * the 12-byte GCM nonce.
     */
    private var c2sPrefix = ByteArray(0)
    private var s2cPrefix = ByteArray(0)
    /**
     * One counter serves every outgoing frame type (OPEN, DATA, CLOSE, PONG), so each frame sealed
     * under the session key gets a distinct nonce.
     */
    private var sendSequence = 1L
    /**
     * Each incoming frame must carry exactly this number. A reordered, dropped or replayed frame
     * fails the flow.
     */
    private var expectedReceiveSequence = 1L
    private val closeNotified = AtomicBoolean(false)

    /**
     * Early rejections call completion directly and leave state untouched. Otherwise the
     * completion is stored and later invoked with null at OPEN_ACK, or with the error through
     * fail.
     */
    fun connect(completion: (Throwable?) -> Unit) {
        synchronized(lock) {
            if (state != State.NEW) {
                completion(VlessMaxException("VLESSMAX flow 已启动"))
                return
            }
            if (fingerprint.size != 32) {
                completion(VlessMaxException("VLESSMAX 设备指纹必须为 32 字节"))
                return
            }
            if (kind == VlessMaxStreamKind.UDP && !configuration.supportsUdpTunnel) {
                completion(VlessMaxException("节点未启用 VLESSMAX UDP 隧道"))
                return
            }
            connectCallback = completion
        }
        try {
            val request = Request.Builder()
                .url(webSocketUrl())
                .header("x-dragon-sni", configuration.sni)
            // The URL host is the SNI, so an explicit Host header is set only when the configured
            // value differs from it.
            if (!configuration.hostHeader.equals(configuration.sni, ignoreCase = true)) {
                request.header("Host", configuration.hostHeader)
            }
            // Stored before the socket opens so that finish can shut down this client's dispatcher
            // and pool.
            client = createHttpClient()
            Log.i("VLESSMAX", "opening websocket kind=$kind target=${target.key()} url=${webSocketUrl()}")
            webSocket = requireNotNull(client).newWebSocket(request.build(), Listener())
        } catch (error: Throwable) {
            Log.e("VLESSMAX", "websocket connect setup failed", error)
            fail(error)
        }
    }

    /**
     * Returns false without failing when the flow is not STREAMING, including before connect
     * completes. An oversized UDP datagram fails the whole flow. Encoding runs under the lock so
     * the sequence counter stays consistent.
     */
    fun send(data: ByteArray, offset: Int = 0, count: Int = data.size): Boolean {
        val frame = try {
            synchronized(lock) {
                if (state != State.STREAMING) return false
                if (kind == VlessMaxStreamKind.UDP && count > configuration.udpMaxPayloadSize) {
                    throw VlessMaxException("VLESSMAX UDP 数据报超过节点限制")
                }
                encodeFrame(FrameType.DATA, 1L, data, offset, count)
            }
        } catch (error: Throwable) {
            fail(error)
            return false
        }
        return sendBytes(frame)
    }

    /**
     * The encrypted CLOSE, with a 4-byte zero payload, is sent only when streaming. runCatching
     * keeps an encoding error from stopping the shutdown. Setting CLOSED makes handleMessage
     * ignore any later frames.
     */
    fun close() {
        val currentWebSocket: WebSocket?
        synchronized(lock) {
            if (state == State.CLOSED) return
            currentWebSocket = webSocket
            if (state == State.STREAMING) {
                runCatching { sendBytes(encodeFrame(FrameType.CLOSE, 1L, byteArrayOf(0, 0, 0, 0))) }
            }
            state = State.CLOSED
        }
        currentWebSocket?.close(1000, null)
        // The socket is not cancelled, so the queued CLOSE frames still go out; OkHttp cancels it
        // if the peer does not answer the close.
        finish(null, cancel = false)
    }

    /**
     * Decides under the lock and records what to do; the completion, onData and the pong send run
     * after the lock is released. Any exception reaches Listener.onMessage, which calls fail.
     */
    private fun handleMessage(wire: ByteArray) {
        var completion: ((Throwable?) -> Unit)? = null
        var dataPayload: ByteArray? = null
        var pong: ByteArray? = null
        var protocolError: VlessMaxException? = null
        synchronized(lock) {
            when (state) {
                State.NEW, State.CLOSED -> return
                State.BOOTSTRAP -> {
                    acceptBootstrap(wire, pendingDeviceNonce, pendingRequestNonce)
                    state = State.OPEN_ACK
                    // The OPEN frame targets stream 1 and carries the target's payload for this
                    // kind; it is the first frame sealed with the new session key.
                    if (!sendBytes(encodeFrame(FrameType.OPEN, 1L, target.openPayload(kind)))) {
                        throw VlessMaxException("VLESSMAX Open 帧发送失败")
                    }
                }
                State.OPEN_ACK -> {
                    val frame = decodeFrame(wire)
                    // Acceptance needs channel 1, stream 1 and an 8-byte payload whose first byte
                    // is 0; anything else counts as a refusal.
                    if (frame.type != FrameType.OPEN_ACK || frame.channelId != 1 || frame.streamId != 1L || frame.payload.size != 8 || frame.payload[0].toInt() != 0) {
                        throw VlessMaxException("VLESSMAX Open 被节点拒绝")
                    }
                    state = State.STREAMING
                    completion = connectCallback
                    connectCallback = null
                }
                State.STREAMING -> {
                    val frame = decodeFrame(wire)
                    if (frame.channelId != 1) throw VlessMaxException("VLESSMAX channel_id 无效")
                    when (frame.type) {
                        FrameType.DATA -> {
                            if (frame.streamId != 1L) throw VlessMaxException("VLESSMAX stream_id 无效")
                            dataPayload = frame.payload
                        }
                        // The pong echoes the ping payload on stream 0.
                        FrameType.PING -> pong = encodeFrame(FrameType.PONG, 0L, frame.payload)
                        // Nothing is recorded here; the close is detected after the lock is
                        // released.
                        FrameType.CLOSE -> Unit
                        // A reset ends the flow through fail, so onClose receives this error
                        // instead of null.
                        FrameType.RESET -> protocolError = VlessMaxException("VLESSMAX flow 被节点重置")
                        else -> throw VlessMaxException("VLESSMAX 收到不允许的 frame type")
                    }
                }
            }
        }
        completion?.invoke(null)
        dataPayload?.let(onData)
        pong?.let { if (!sendBytes(it)) fail(VlessMaxException("VLESSMAX Pong 发送失败")) }
        val error = protocolError
        // After a CLOSE frame the state is still STREAMING, so the flow ends without an error. The
        // type byte read here was already authenticated, because decodeFrame uses the header as
        // GCM additional data.
        if (error != null) {
            fail(error)
        } else if (state == State.STREAMING && wire.isNotEmpty() && wire.size >= 2 && FrameType.from(wire[1]) == FrameType.CLOSE) {
            // The peer closed the stream: the type byte sits unencrypted in the frame header.
            finish(null)
        }
    }

    /**
     * The proof is an HMAC keyed by the UUID token over seven newline-joined fields, which include
     * the nonces and fingerprint in hex. The binary frame carries the same values in
     * 1+16+16+16+8+32+32 = 121 bytes, with version 3 and the timestamp in whole seconds.
     */
    private fun makeAuthFrame(deviceNonce: ByteArray, requestNonce: ByteArray): ByteArray {
        val timestamp = System.currentTimeMillis() / 1000
        val canonical = listOf(
            "WEBSOCKET",
            configuration.path,
            timestamp.toString(),
            configuration.clientLocatorHex,
            deviceNonce.toHex(),
            requestNonce.toHex(),
            fingerprint.toHex(),
        ).joinToString("\n")
        val proof = hmac(configuration.uuidToken.toByteArray(Charsets.UTF_8), canonical.toByteArray(Charsets.UTF_8))
        // version, client locator, device nonce, request nonce, timestamp, HMAC proof, fingerprint
        return ByteBuffer.allocate(1 + 16 + 16 + 16 + 8 + 32 + 32).order(ByteOrder.BIG_ENDIAN)
            .put(3)
            .put(configuration.clientLocator)
            .put(deviceNonce)
            .put(requestNonce)
            .putLong(timestamp)
            .put(proof)
            .put(fingerprint)
            .array()
    }

    /**
     * The wire holds a 12-byte nonce followed by ciphertext and a 16-byte tag, so anything under
     * 28 bytes is rejected. The opening key is an HMAC of the UUID token over a label and both
     * nonces. The JSON must name a session id, AES-256-GCM with 16-byte tags and two 4-byte
     * base64url prefixes. The session key mixes the session id with both nonces, so each
     * connection gets its own key.
     */
    private fun acceptBootstrap(wire: ByteArray, deviceNonce: ByteArray, requestNonce: ByteArray) {
        if (wire.size < 12 + 16) throw VlessMaxException("VLESSMAX bootstrap 长度不足")
        val uuid = configuration.uuidToken.toByteArray(Charsets.UTF_8)
        val authenticator = hmac(uuid, "vlessmax bootstrap secret v2\n${deviceNonce.toHex()}\n${requestNonce.toHex()}".toByteArray())
        val plaintext = openGcm(authenticator, wire.copyOfRange(0, 12), wire.copyOfRange(12, wire.size), "vlessmax bootstrap v2".toByteArray())
        val json = JSONObject(String(plaintext, Charsets.UTF_8))
        val sessionId = json.optString("session_id")
        val aead = json.optJSONObject("aead") ?: throw VlessMaxException("VLESSMAX bootstrap 参数无效")
        val c2s = decodeBase64Url(aead.optString("nonce_prefix_c2s"))
        val s2c = decodeBase64Url(aead.optString("nonce_prefix_s2c"))
        if (sessionId.isEmpty() || aead.optString("algorithm") != "AES-256-GCM" || aead.optInt("tag_size") != 16 || c2s == null || c2s.size != 4 || s2c == null || s2c.size != 4) {
            throw VlessMaxException("VLESSMAX bootstrap 参数无效")
        }
        // A UDP flow needs the node to confirm the tunnel in this session as well as in the
        // configuration.
        if (kind == VlessMaxStreamKind.UDP && json.optJSONObject("capabilities")?.optBoolean("udp_tunnel") != true) {
            throw VlessMaxException("VLESSMAX session 未协商 UDP 隧道")
        }
        sessionKey = hmac(uuid, "vlessmax session secret v1\n$sessionId\n${deviceNonce.toHex()}\n${requestNonce.toHex()}".toByteArray())
        c2sPrefix = c2s
        s2cPrefix = s2c
    }

    /**
     * False when there is no socket yet, or when OkHttp refuses the message because the socket is
     * closing or its outgoing queue is full.
     */
    private fun sendBytes(frame: ByteArray): Boolean = webSocket?.send(frame.toByteString()) == true

    /**
     * The frame is a 20-byte header followed by the sealed payload, and the header is the
     * additional data. For a 100-byte DATA payload at sequence 7, the length field is 100, the
     * nonce is c2sPrefix followed by 7 as 8 bytes, and decodeFrame's layout expects 20 + 100 + 16
     * = 136 bytes. Channel is fixed at 1, and streamId is narrowed to 32 bits.
     */
    private fun encodeFrame(type: FrameType, streamId: Long, payload: ByteArray, offset: Int = 0, count: Int = payload.size): ByteArray {
        val key = sessionKey ?: throw VlessMaxException("VLESSMAX session 尚未就绪")
        if (count > 16777216) throw VlessMaxException("VLESSMAX 帧过大")
        val sequence = sendSequence++
        // version, type, reserved, channel, stream id, sequence, payload length
        val header = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
            .put(1)
            .put(type.value)
            .put(0)
            .put(1)
            .putInt(streamId.toInt())
            .putLong(sequence)
            .putInt(count)
            .array()
        val nonce = c2sPrefix + ByteBuffer.allocate(8).putLong(sequence).array()
        val ciphertext = sealGcm(key, nonce, payload, offset, count, header)
        return header + ciphertext
    }

    /**
     * Needs version 1, at least 36 bytes and a known type. Channel is read as an unsigned byte,
     * stream as an unsigned 32-bit value. The total size must equal the length field plus 36, so a
     * 100-byte payload arrives as 136 bytes. The counter advances before decryption, and a failed
     * tag check raises an exception that fails the flow.
     */
    private fun decodeFrame(wire: ByteArray): DecodedFrame {
        val key = sessionKey ?: throw VlessMaxException("VLESSMAX session 尚未就绪")
        if (wire.size < 20 + 16 || wire[0].toInt() != 1) {
            throw VlessMaxException("VLESSMAX frame 无效")
        }
        val type = FrameType.from(wire[1]) ?: throw VlessMaxException("VLESSMAX frame type 无效")
        val buffer = ByteBuffer.wrap(wire, 0, 20).order(ByteOrder.BIG_ENDIAN)
        (buffer as Buffer).position(3)
        val channelId = buffer.get().toInt() and 0xff
        val streamId = buffer.int.toLong() and 0xffffffffL
        val sequence = buffer.long
        val length = buffer.int
        if (sequence != expectedReceiveSequence || length < 0 || wire.size != length + 20 + 16) {
            throw VlessMaxException("VLESSMAX frame sequence 或长度无效")
        }
        expectedReceiveSequence++
        val nonce = s2cPrefix + ByteBuffer.allocate(8).putLong(sequence).array()
        val payload = openGcm(key, nonce, wire.copyOfRange(20, wire.size), wire.copyOfRange(0, 20))
        return DecodedFrame(type, channelId, streamId, payload)
    }

    private fun webSocketUrl(): String {
        return URI("wss", null, configuration.sni, configuration.serverPort, configuration.path, null, null).toASCIIString()
    }

    /**
     * A read timeout of 0 disables it, so an idle stream stays open; only connecting is limited,
     * to 10 seconds.
     */
    private fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .socketFactory(ProtectedSocketFactory(service))
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
        if (configuration.allowInsecure) {
            val trustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            }
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
                .hostnameVerifier { _, _ -> true }
        }
        return builder.build()
    }

    /**
     * Clearing connectCallback under the lock means the connect completion fires at most once,
     * even if fail races with OPEN_ACK.
     */
    private fun fail(error: Throwable) {
        val completion = synchronized(lock) {
            val value = connectCallback
            connectCallback = null
            state = State.CLOSED
            value
        }
        completion?.invoke(error)
        webSocket?.cancel()
        finish(error)
    }

    /**
     * Every call sets CLOSED, but only the first runs teardown and onClose. Because each flow owns
     * its client, its executor is shut down and its pooled connections are evicted. close passes
     * cancel = false so the graceful close handshake can finish.
     */
    private fun finish(error: Throwable?, cancel: Boolean = true) {
        synchronized(lock) { state = State.CLOSED }
        if (closeNotified.compareAndSet(false, true)) {
            if (cancel) webSocket?.cancel()
            client?.dispatcher?.executorService?.shutdown()
            client?.connectionPool?.evictAll()
            onClose(error)
        }
    }

    /**
     * OkHttp delivers these callbacks on its own threads; each error is routed to fail.
     */
    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            try {
                // If close ran before the socket opened, the state is CLOSED and nothing is sent.
                val deviceNonce = ByteArray(16).also(random::nextBytes)
                val requestNonce = ByteArray(16).also(random::nextBytes)
                synchronized(lock) {
                    if (state == State.CLOSED) return
                    state = State.BOOTSTRAP
                    pendingDeviceNonce = deviceNonce
                    pendingRequestNonce = requestNonce
                }
                // The authentication frame goes out unencrypted as the first binary message; the
                // node's reply is handled in the BOOTSTRAP branch.
                if (!sendBytes(makeAuthFrame(deviceNonce, requestNonce))) throw VlessMaxException("VLESSMAX 认证帧发送失败")
            } catch (error: Throwable) {
                fail(error)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            try {
                handleMessage(bytes.toByteArray())
            } catch (error: Throwable) {
                fail(error)
            }
        }

        /**
         * Text messages are outside the protocol and end the flow.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            fail(VlessMaxException("VLESSMAX 不接受 WebSocket 文本消息"))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            fail(t)
        }

        // The node closed the WebSocket without a CLOSE frame: before streaming the connect has
        // failed; otherwise the close is answered so that onClosed follows.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            val connecting = synchronized(lock) { state != State.STREAMING && state != State.CLOSED }
            if (connecting) fail(VlessMaxException("VLESSMAX 节点关闭了连接")) else webSocket.close(1000, null)
        }

        /**
         * A completed close handshake is reported to onClose with a null error.
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            finish(null)
        }
    }
}
