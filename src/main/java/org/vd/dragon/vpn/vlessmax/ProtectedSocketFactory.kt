/*
 * Creates sockets for VLESSMAX outbound connections that stay outside the VPN, so the proxy's own
 * traffic is not routed back into the tunnel. Each socket is first bound to a physical non-VPN
 * network that is chosen once per factory. If there is no such network or the binding throws,
 * VpnService.protect is tried on the socket and then on its raw file descriptor. If all of these
 * fail, the socket is closed and VlessMaxException is thrown. Every createSocket overload goes
 * through createProtectedSocket, and the connecting overloads also pass through connect.
 */
package org.vd.dragon.vpn.vlessmax

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log

import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import javax.net.SocketFactory

private const val TAG = "VLESSMAX"

/**
 * 为 VLESSMAX 出站连接锁定到底层物理网络，或 protect 套接字，
 * 防止出站连接被路由回 VPN 自身产生循环。
 */
internal class ProtectedSocketFactory(
    private val service: VpnService,
) : SocketFactory() {
    /**
     * The choice is made on the first socket and then cached, including a null result, so this
     * instance does not see later network changes.
     */
    private val underlyingNetwork: Network? by lazy { resolveUnderlyingNetwork() }

    /**
     * Returns an unconnected socket that the caller connects.
     */
    override fun createSocket(): Socket = createProtectedSocket()

    override fun createSocket(host: String, port: Int): Socket = connect(host, port, null, 0)

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int,
    ): Socket = connect(host, port, localHost, localPort)

    /**
     * The numeric address is preferred, so the InetSocketAddress built in connect parses a literal
     * instead of resolving a name again.
     */
    override fun createSocket(host: InetAddress, port: Int): Socket =
        connect(host.hostAddress ?: host.hostName, port, null, 0)

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int,
    ): Socket = connect(address.hostAddress ?: address.hostName, port, localAddress, localPort)

    private fun connect(
        host: String,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int,
    ): Socket {
        val socket = createProtectedSocket()
        // The bind must come before connect, and a localPort of 0 lets the system pick an
        // ephemeral port.
        if (localAddress != null) {
            socket.bind(InetSocketAddress(localAddress, localPort))
        }
        // A name is resolved when InetSocketAddress is built, before the connect call, which waits
        // at most 15000 ms.
        socket.connect(InetSocketAddress(host, port), 15_000)
        return socket
    }

    private fun createProtectedSocket(): Socket {
        val socket = Socket()
        val network = underlyingNetwork
        if (network != null) {
            try {
                // The socket is still unconnected at this point, which bindSocket needs. Any
                // throwable drops through to the protect path.
                network.bindSocket(socket)
                Log.i(TAG, "outbound socket bound to underlying network=$network")
                return socket
            } catch (error: Throwable) {
                Log.w(TAG, "bindSocket failed, fallback to protect", error)
            }
        }
        // Reached when no underlying network was found or bindSocket threw.
        if (protectSocket(socket)) {
            Log.i(TAG, "outbound socket protected via VpnService.protect")
            return socket
        }
        socket.close()
        throw VlessMaxException("无法将 VLESSMAX socket 排除出 VPN")
    }

    private fun protectSocket(socket: Socket): Boolean {
        // If protect(Socket) returns false, the integer-descriptor overload is tried next.
        if (service.protect(socket)) return true
        return protectByFileDescriptor(socket)
    }

    private fun protectByFileDescriptor(socket: Socket): Boolean {
        return runCatching {
            // This reflective lookup, and the descriptor field read below, can fail on some
            // runtimes. Every such failure is logged and returns false.
            val getter = Socket::class.java.getDeclaredMethod("getFileDescriptor\$")
            getter.isAccessible = true
            val fileDescriptor = getter.invoke(socket) as FileDescriptor
            val fdField = FileDescriptor::class.java.getDeclaredField("descriptor")
            fdField.isAccessible = true
            val fd = fdField.getInt(fileDescriptor)
            service.protect(fd)
        }.getOrElse { error ->
            Log.w(TAG, "protect via fd failed", error)
            false
        }
    }

    private fun resolveUnderlyingNetwork(): Network? {
        val cm = service.getSystemService(ConnectivityManager::class.java) ?: return null
        @Suppress("DEPRECATION")
        val networks = cm.allNetworks
        // Takes the first match in allNetworks order, not the active network first as
        // UnderlyingNetwork.current does.
        val candidate = networks.firstNotNullOfOrNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@firstNotNullOfOrNull null
            val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val notVpn = !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            val physical = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            if (hasInternet && notVpn && physical) {
                Log.i(TAG, "selected underlying network=$network caps=$caps")
                network
            } else {
                null
            }
        }
        if (candidate == null) {
            Log.w(TAG, "no underlying non-VPN network found, networks=${networks.size}")
        }
        return candidate
    }
}
