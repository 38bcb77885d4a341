/*
 * Starts and stops a native SOCKS5 tunnel that is fed by a TUN file descriptor. start writes a
 * YAML config built from its arguments to a file, then passes that file's path and the descriptor
 * to the native start call. stop reports false when the native call throws.
 */
package org.vd.dragon.vpn

import java.io.File

/**
 * Binding JNI к нативной библиотеке hev-socks5-tunnel.
 */
object HevSocks5Tunnel {
    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    @JvmStatic
    private external fun TProxyStartService(configPath: String, fd: Int): Boolean

    @JvmStatic
    private external fun TProxyStopService(): Boolean

    @JvmStatic
    private external fun TProxyGetStats(): LongArray?

    @JvmStatic
    external fun TProxyIsRunning(): Boolean

    @JvmStatic
    fun start(configFile: File, tunFd: Int, socksPort: Int, mtu: Int, ipv4: String): Boolean {
        // The native side receives only the path, so the file must be written first; any previous
        // content is overwritten.
        configFile.writeText(buildConfig(socksPort, mtu, ipv4))
        return TProxyStartService(configFile.absolutePath, tunFd)
    }

    @JvmStatic
    fun stop(): Boolean {
        // runCatching turns any exception from the native stop into a false result instead of
        // propagating it.
        return runCatching {
            TProxyStopService()
        }.getOrDefault(false)
    }

    /**
     * Values are inserted unquoted, so mtu 1500 becomes the line "mtu: 1500". The SOCKS5 server is
     * always addressed on loopback at socksPort.
     */
    private fun buildConfig(socksPort: Int, mtu: Int, ipv4: String): String {
        return """
            tunnel:
              mtu: $mtu
              ipv4: $ipv4
            socks5:
              port: $socksPort
              address: 127.0.0.1
              udp: udp
            misc:
              task-stack-size: 24576
              tcp-buffer-size: 262144
              connect-timeout: 5000
              read-write-timeout: 300000
              log-level: warn
        """.trimIndent()
    }
}
