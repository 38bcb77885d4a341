/*
 * Runs a local SOCKS5 proxy and hands each accepted connection to a VlessMaxFlow built from the
 * parsed credential and the device fingerprint. start binds the listener on a fixed port and runs
 * an accept loop on a cached thread pool. Each Client negotiates no-auth, reads one request, then
 * either relays a TCP stream through one flow or opens a UdpAssociation. The association gives
 * each target key its own UDP flow and returns replies to the last sender for that key, prefixed
 * with that sender's SOCKS header. stop closes the listener, every client and the pool. The stream
 * helpers throw EOFException at end of stream, and Client treats that as a quiet close.
 */
package org.vd.dragon.vpn.vlessmax

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.VpnService
import android.util.Log
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Turns the -1 end-of-stream result into an EOFException, so a peer that hangs up mid-handshake
 * ends the client without being logged or recorded.
 */
internal fun InputStream.readRequired(): Int {
    val value = read()
    if (value < 0) throw EOFException()
    return value
}

/**
 * The loop is needed because read may return fewer bytes than asked. A length of 0 returns an
 * empty array without reading.
 */
internal fun InputStream.readExact(length: Int): ByteArray {
    val result = ByteArray(length)
    var offset = 0
    while (offset < length) {
        val next = read(result, offset, length - offset)
        if (next < 0) throw EOFException()
        offset += next
    }
    return result
}

internal fun InputStream.readUInt16(): Int {
    // Masking with 0xffff maps the signed short back to 0..65535, so bytes ff ff give 65535, not
    // -1.
    return ByteBuffer.wrap(readExact(2)).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff
}

internal fun ByteArray.readUInt16(offset: Int): Int {
    // Reads a big-endian value, so bytes 0x01 0xbb give 443. The caller must ensure that offset +
    // 1 is inside the array.
    return ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)
}

/**
 * Acts only in debuggable builds. It stores the latest error, or "connected" when error is null,
 * in the log, a file and preferences.
 */
internal fun recordDiagnostic(context: Context, error: Throwable?) {
    val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (!debuggable) return
    // The cause chain is joined outermost first. For example, an IOException caused by an
    // EOFException with no message renders as "IOException: msg <- EOFException: null".
    val value = error?.let { current ->
        generateSequence(current) { it.cause }.joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }
    } ?: "connected"
    Log.i("VLESSMAX", "diagnostic=$value")
    // A failed file write is swallowed so that recording a diagnostic never throws into the
    // caller. The preferences write below is asynchronous through apply.
    runCatching { File(context.filesDir, "vlessmax.debug.lastError").writeText(value, Charsets.UTF_8) }
    context.getSharedPreferences("vlessmax", Context.MODE_PRIVATE).edit()
        .putString("vlessmax.debug.lastError", value)
        .apply()
}


/**
 * One instance owns one listening socket. start and stop are synchronized and guarded by running,
 * so repeated calls are no-ops.
 */
class VlessMaxSocks5Server(
    credentialUri: String,
    private val service: VpnService
) {
    companion object {
        const val PORT = 20808
        private const val TAG = "VLESSMAX"
        private val LOOPBACK = InetAddress.getByName("")
    }

    /**
     * Both the configuration and the fingerprint are computed once per server and shared by every
     * TCP and UDP flow it creates.
     */
    private val configuration = VlessMaxConfiguration.parse(credentialUri)
    private val fingerprint = VlessMaxFingerprint.stable(service)
    private val running = AtomicBoolean(false)
    /**
     * A copy-on-write set lets stop iterate a snapshot while clients remove themselves from it
     * concurrently in close.
     */
    private val clients = CopyOnWriteArraySet<Client>()
    private var serverSocket: ServerSocket? = null
    private var executor: ExecutorService? = null

    @Synchronized
    fun start() {
        if (running.get()) return

        val socket = ServerSocket()
        // The option must be set before bind so that a restarted server can rebind the port while
        // old connections linger.
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(LOOPBACK, PORT))

        serverSocket = socket
        executor = Executors.newCachedThreadPool()
        // running becomes true only after bind succeeds, so a failed bind leaves the server
        // stopped and start can be retried.
        running.set(true)

        executor?.execute {
            while (running.get()) {
                try {
                    val client = Client(socket.accept())
                    clients.add(client)
                    executor?.execute(client)
                } catch (exception: SocketException) {
                    if (running.get()) {
                        Log.e(TAG, "SOCKS5 accept failed", exception)
                    }
                } catch (throwable: Throwable) {
                    Log.e(TAG, "SOCKS5 client failed", throwable)
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        // getAndSet makes stop run once. It also clears running before the socket is closed, which
        // the accept loop relies on to stay quiet.
        if (!running.getAndSet(false)) return

        runCatching { serverSocket?.close() }
        serverSocket = null
        clients.forEach(Client::close)
        clients.clear()
        // shutdownNow interrupts the pool threads, but blocked socket reads end because of the
        // socket closes above.
        executor?.shutdownNow()
        executor = null
    }

    /**
     * Built only from the locator, host, port and path fields, never from the credential URI
     * string.
     */
    fun redactedDescription(): String {
        return "vlessmax://${configuration.clientLocatorHex}@${configuration.serverHost}:${configuration.serverPort}${configuration.path}"
    }

    /**
     * Serves one SOCKS5 connection on a pool thread. close can be called from this thread, from
     * flow callbacks or from stop, and its body runs once.
     */
    private inner class Client(private val socket: Socket) : Runnable {
        private val closed = AtomicBoolean(false)
        private var flow: VlessMaxFlow? = null
        private var udpAssociation: UdpAssociation? = null

        override fun run() {
            try {
                socket.tcpNoDelay = true
                socket.receiveBufferSize = 256 * 1024
                socket.sendBufferSize = 256 * 1024
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                negotiate(input, output)
                val request = readRequest(input)
                // Only CONNECT (0x01) and UDP ASSOCIATE (0x03) are served. BIND and unknown
                // commands get reply 0x07, command not supported.
                when (request.command) {
                    0x01 -> runTcp(request.target, input, output)
                    0x03 -> runUdp(input, output)
                    else -> {
                        sendReply(output, 0x07, 0)
                    }
                }
            } catch (throwable: Throwable) {
                // Plain end of stream, and errors raised after close, are expected during teardown
                // and are neither recorded nor logged.
                if (!closed.get() && throwable !is EOFException) {
                    recordDiagnostic(service, throwable)
                    Log.e(TAG, "SOCKS5 client error", throwable)
                }
            } finally {
                close()
            }
        }

        private fun negotiate(input: InputStream, output: OutputStream) {
            // The greeting is the version byte, a method count, then that many method bytes. Only
            // method 0x00, no authentication, is accepted.
            if (input.readRequired() != 0x05) throw VlessMaxException("")
            val methods = input.readExact(input.readRequired())
            if (!methods.contains(0)) {
                output.write(byteArrayOf())
                output.flush()
                throw VlessMaxException("SOCKS5 不支持无认证模式")
            }
            // Selects method 0x00 for the session.
            output.write(byteArrayOf(0x05, 0x00))
            output.flush()
        }

        /**
         * The request is VER, CMD, RSV and ATYP. RSV is read and ignored, and the version is
         * checked only after all four bytes are consumed.
         */
        private fun readRequest(input: InputStream): SocksRequest {
            val version = input.readRequired()
            val command = input.readRequired()
            input.readRequired()
            val addressType = input.readRequired()
            if (version != 0x05) throw VlessMaxException("SOCKS5 请求版本无效")
            val target = when (addressType) {
                // The port follows the address in big-endian order, so bytes 0x00 0x50 give port
                // 80.
                0x01 -> VlessMaxTarget.Ipv4(input.readExact(4), input.readUInt16())
                0x03 -> {
                    // A single length byte caps the domain at 255 bytes. A zero length is rejected
                    // below.
                    val domainLength = input.readRequired()
                    val domain = String(input.readExact(domainLength), Charsets.UTF_8)
                    if (domain.isEmpty()) throw VlessMaxException("")
                    VlessMaxTarget.Domain(domain, input.readUInt16())
                }
                0x04 -> VlessMaxTarget.Ipv6(input.readExact(16), input.readUInt16())
                else -> throw VlessMaxException("SOCKS5 地址类型无效")
            }
            return SocksRequest(command, target)
        }

        /**
         * Connects a TCP flow, waits up to 15 seconds, and replies to the client. It then pumps
         * client bytes into the flow while onData writes flow bytes back.
         */
        private fun runTcp(target: VlessMaxTarget, input: InputStream, output: OutputStream) {
            val connected = CountDownLatch(1)
            var failure: Throwable? = null
            // onData runs on a thread other than the reader, so the lock keeps its writes to the
            // client stream from interleaving.
            val writeLock = Any()
            val connection = VlessMaxFlow(
                service = service,
                configuration = configuration,
                kind = VlessMaxStreamKind.TCP,
                target = target,
                fingerprint = fingerprint,
                onData = { payload ->
                    runCatching {
                        synchronized(writeLock) {
                            output.write(payload)
                        }
                    }.onFailure {
                        // A failed write to the client closes the whole client, and that closes
                        // the flow too.
                        close()
                    }
                },
                onClose = { error ->
                    if (connected.count > 0) {
                        // A close that arrives while the latch is still open counts as a connect
                        // failure and wakes the waiter. A close after that tears the client down
                        // instead.
                        failure = error
                        connected.countDown()
                    } else {
                        close()
                    }
                }
            )
            flow = connection
            // A null error leaves failure null, which the checks below read as success.
            connection.connect { error ->
                failure = error
                connected.countDown()
            }
            // Both a timeout and a failure send reply 0x05, connection refused, before the
            // exception ends the client.
            if (!connected.await(15, TimeUnit.SECONDS)) {
                sendReply(output, 0x05, 0)
                throw VlessMaxException("VLESSMAX TCP flow 连接超时")
            }
            if (failure != null) {
                sendReply(output, 0x05, 0)
                throw VlessMaxException("VLESSMAX TCP flow 连接失败", failure)
            }
            // In debug builds a successful connect overwrites the last error with "connected".
            recordDiagnostic(service, null)
            sendReply(output, 0x00, 0)

            val buffer = ByteArray(65536)
            // The pump stops on client end of stream, on close, or when send reports that the flow
            // can no longer accept data.
            while (!closed.get()) {
                val read = input.read(buffer)
                if (read < 0) break
                // A zero-byte read is skipped rather than forwarded.
                if (read > 0 && !connection.send(buffer, 0, read)) break
            }
            // Flushes what onData has written before run's finally closes the socket.
            runCatching { output.flush() }
        }

        private fun runUdp(input: InputStream, output: OutputStream) {
            // When the configuration has no UDP tunnel, the request is refused with 0x07 and no
            // association is created.
            if (!configuration.supportsUdpTunnel) {
                sendReply(output, 0x07, 0)
                return
            }

            val association = UdpAssociation()
            udpAssociation = association
            association.start()
            // The reply tells the client which local UDP port to send its datagrams to.
            sendReply(output, 0x00, association.localPort)

            // The association lives as long as the control connection stays open.
            while (!closed.get() && input.read() >= 0) {
            }
        }

        private fun sendReply(output: OutputStream, code: Int, port: Int) {
            // VER, REP, RSV, ATYP IPv4, BND.ADDR 0.0.0.0, BND.PORT
            output.write(byteArrayOf(0x05, code.toByte(), 0x00, 0x01, 0, 0, 0, 0, (port ushr 8).toByte(), port.toByte()))
            output.flush()
        }

        fun close() {
            // compareAndSet lets the teardown run exactly once even when run, onData and onClose
            // race to call it.
            if (!closed.compareAndSet(false, true)) return
            flow?.close()
            udpAssociation?.close()
            runCatching { socket.getOutputStream().flush() }
            runCatching { socket.close() }
            // Removing the client here keeps the set limited to live clients for stop.
            clients.remove(this)
        }
    }

    /**
     * Owns one local datagram socket per UDP ASSOCIATE. For each target key it keeps a flow,
     * whether that flow has connected, the latest SOCKS header, the sender address, and payloads
     * queued before connect.
     */
    private inner class UdpAssociation {
        /**
         * Binding port 0 takes an ephemeral port, which is reported through localPort.
         */
        val socket = DatagramSocket(InetSocketAddress(LOOPBACK, 0))
        val localPort: Int get() = socket.localPort
        private val closed = AtomicBoolean(false)
        private val flows = ConcurrentHashMap<String, VlessMaxFlow>()
        private val connectedKeys = ConcurrentHashMap.newKeySet<String>()
        private val sourceHeaders = ConcurrentHashMap<String, ByteArray>()
        private val sourceAddresses = ConcurrentHashMap<String, InetSocketAddress>()
        private val pending = ConcurrentHashMap<String, MutableList<ByteArray>>()

        fun start() {
            executor?.execute {
                // A 65535-byte buffer holds any datagram whole.
                val buffer = ByteArray(65535)
                while (!closed.get()) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        // The payload is copied out because buffer is reused by the next receive.
                        handlePacket(packet.data.copyOfRange(packet.offset, packet.offset + packet.length), packet.socketAddress as InetSocketAddress)
                    } catch (exception: SocketException) {
                        // close sets closed before closing the socket, so the resulting receive
                        // exception is not logged.
                        if (!closed.get()) Log.e(TAG, "SOCKS5 UDP receive failed", exception)
                    } catch (throwable: Throwable) {
                        recordDiagnostic(service, throwable)
                        Log.e(TAG, "SOCKS5 UDP packet failed", throwable)
                    }
                }
            }
        }

        private fun handlePacket(packet: ByteArray, source: InetSocketAddress) {
            // Malformed or fragmented datagrams are dropped silently, and so are payloads larger
            // than the configured limit.
            val parsed = parseUdpPacket(packet) ?: return
            if (parsed.payload.size > configuration.udpMaxPayloadSize) return

            val key = parsed.target.key()
            // The header and source are overwritten on every packet, so replies go to the most
            // recent sender for the target, under that sender's header.
            sourceHeaders[key] = parsed.header
            sourceAddresses[key] = source

            val existingFlow = flows[key]
            // The fast path sends straight to a connected flow without taking the pending lock.
            if (existingFlow != null && connectedKeys.contains(key)) {
                existingFlow.send(parsed.payload)
                return
            }

            // Payloads are queued until the flow for this target has connected.
            val newFlow: VlessMaxFlow?
            synchronized(pending) {
                // The lock makes check-and-create atomic. Two packets for a new key therefore
                // create one flow, and both payloads are queued.
                pending.getOrPut(key) { mutableListOf() }.add(parsed.payload)
                if (!flows.containsKey(key)) {
                    val created = createUdpFlow(key, parsed.target)
                    flows[key] = created
                    newFlow = created
                } else {
                    newFlow = null
                }
            }

            // Only the packet that created the flow connects it. Later packets only add to the
            // queue.
            newFlow?.connect { error ->
                if (error != null) {
                    recordDiagnostic(service, error)
                    flows.remove(key)?.close()
                    pending.remove(key)
                    return@connect
                }
                recordDiagnostic(service, null)
                // The key is marked connected before the queue is drained, and queued payloads are
                // sent in the order they were added.
                connectedKeys.add(key)
                pending.remove(key)?.forEach { payload ->
                    newFlow?.send(payload)
                }
            }
        }

        /**
         * Replies are prefixed with the stored SOCKS header, so the client sees the target as the
         * source, and are sent to the stored sender. Nothing is sent if either is missing, and
         * send errors are ignored. Closing the flow clears its key so a later packet can reopen
         * it.
         */
        private fun createUdpFlow(key: String, target: VlessMaxTarget): VlessMaxFlow {
            return VlessMaxFlow(
                service = service,
                configuration = configuration,
                kind = VlessMaxStreamKind.UDP,
                target = target,
                fingerprint = fingerprint,
                onData = { payload ->
                    val header = sourceHeaders[key] ?: return@VlessMaxFlow
                    val source = sourceAddresses[key] ?: return@VlessMaxFlow
                    val response = header + payload
                    runCatching {
                        socket.send(DatagramPacket(response, response.size, source))
                    }
                },
                onClose = {
                    flows.remove(key)
                    connectedKeys.remove(key)
                    pending.remove(key)
                }
            )
        }

        fun close() {
            // Closing the socket first ends the receive loop. The flows are then closed and every
            // map is cleared.
            if (!closed.compareAndSet(false, true)) return
            socket.close()
            flows.values.forEach(VlessMaxFlow::close)
            flows.clear()
            connectedKeys.clear()
            pending.clear()
            sourceHeaders.clear()
            sourceAddresses.clear()
        }
    }

    private data class SocksRequest(val command: Int, val target: VlessMaxTarget)

    /**
     * header holds the raw bytes from RSV through the port. They are kept to prefix replies for
     * the same target.
     */
    private data class UdpPacket(
        val target: VlessMaxTarget,
        val header: ByteArray,
        val payload: ByteArray
    )

    /**
     * The layout is RSV (two zero bytes), FRAG (must be 0), ATYP, address, big-endian port, then
     * payload. For IPv4 the header is 4 + 4 + 2 = 10 bytes.
     */
    private fun parseUdpPacket(data: ByteArray): UdpPacket? {
        /**
         * Seven bytes is the shortest possible header: a domain of length 0 gives 4 + 1 + 0 + 2.
         */
        if (data.size < 7 || data[0] != 0.toByte() || data[1] != 0.toByte() || data[2] != 0.toByte()) {
            return null
        }
        val addressType = data[3].toInt() and 0xff
        return when (addressType) {
            0x01 -> {
                if (data.size < 10) return null
                val target = VlessMaxTarget.Ipv4(data.copyOfRange(4, 8), data.readUInt16(8))
                UdpPacket(target, data.copyOfRange(0, 10), data.copyOfRange(10, data.size))
            }
            0x03 -> {
                if (data.size < 5) return null
                val domainLength = data[4].toInt() and 0xff
                // For example, an 11-byte domain gives 5 + 11 + 2 = 18 header bytes.
                val headerLength = 5 + domainLength + 2
                if (data.size < headerLength) return null
                val target = VlessMaxTarget.Domain(String(data, 5, domainLength, Charsets.UTF_8), data.readUInt16(5 + domainLength))
                UdpPacket(target, data.copyOfRange(0, headerLength), data.copyOfRange(headerLength, data.size))
            }
            0x04 -> {
                // The IPv6 header is 4 + 16 + 2 = 22 bytes.
                if (data.size < 22) return null
                val target = VlessMaxTarget.Ipv6(data.copyOfRange(4, 20), data.readUInt16(20))
                UdpPacket(target, data.copyOfRange(0, 22), data.copyOfRange(22, data.size))
            }
            else -> null
        }
    }
}
