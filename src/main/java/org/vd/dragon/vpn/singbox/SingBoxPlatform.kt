/*
 * Implements the libbox PlatformInterface on top of the VPN service: openTun turns libbox
 * TunOptions into an established TUN through the service's VpnService.Builder, and closeTun
 * releases it. startDefaultInterfaceMonitor registers a network request whose callbacks feed
 * publishNetwork, which records the non-VPN default in defaultNetwork, points the service's
 * underlying networks at it and reports its interface name, index and metering to libbox.
 * defaultNetwork is shared with openTun and the local DNS transport, and both fall back to
 * UnderlyingNetwork.current while it is null. getInterfaces and findConnectionOwner answer libbox
 * queries from ConnectivityManager and java.net data, and most remaining callbacks do nothing or
 * throw UnsupportedOperationException.
 */
package org.vd.dragon.vpn.singbox

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.net.LinkProperties
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import androidx.core.content.ContextCompat

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Collections

import org.vd.dragon.vpn.XVPNService

/**
 * sing-box 的 PlatformInterface：通过 XVPNService 的 VpnService.Builder 建立 TUN，
 * 并负责 socket protect 与默认出口监听。
 */
internal class SingBoxPlatform(internal val service: XVPNService) : PlatformInterface {

    private companion object {
        const val TAG = "sing-box"
    }

    /**
     * Nullable; when it is null, callers skip their work, return an empty interface list, or treat
     * the connection owner as not found.
     */
    private val connectivity = ContextCompat.getSystemService(service, ConnectivityManager::class.java)

    @Volatile
    var tunFd: ParcelFileDescriptor? = null
        private set
    /**
     * Non-null only while a monitor is registered; closeDefaultInterfaceMonitor uses it to
     * unregister and treats null as nothing to close.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * publish() reports to this listener, which is replaced on each start and cleared on close, so
     * a publish after close reaches no listener.
     */
    private var interfaceListener: InterfaceUpdateListener? = null

    /**
     * Last network accepted by publishNetwork, cleared by onLost when that network goes; it is
     * written from network callbacks and read by openTun and the DNS lambda.
     */
    @Volatile
    private var defaultNetwork: Network? = null
    /**
     * The lambda reads defaultNetwork at the time it is invoked, so it falls back to the system's
     * current network before anything is published or after the default is lost.
     */
    private val localDns = SingBoxLocalDns {
        defaultNetwork ?: UnderlyingNetwork.current(service)
    }

    override fun localDNSTransport(): LocalDNSTransport? = localDns

    /**
     * protect() exempts the socket from the VPN so its traffic leaves through a physical network
     * instead of looping into the TUN; a false result is only logged and no exception is raised.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!service.protect(fd)) Log.e(TAG, "protect failed fd=$fd")
    }

    @Throws(UnknownHostException::class)
    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null Intent while VPN consent is missing or revoked, and establish
        // cannot succeed then, so this fails before building anything.
        if (VpnService.prepare(service) != null) throw IllegalStateException("缺少 VPN 权限")
        // Closing any earlier descriptor first means reopening never leaves the old TUN fd open.
        closeTun()
        val builder = service.createVpnBuilder().setSession(TAG).setMtu(options.getMTU())
        // Without setMetered(false) the VPN is treated as metered on API 29+, which is also the
        // level where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) builder.allowBypass()
        val xiaomi = SingBoxConfig.isXiaomi()
        // Prefers the monitored default; before monitoring has published one, the system's current
        // network is used, and that may also be null.
        val underlying = defaultNetwork ?: UnderlyingNetwork.current(service)
        // 小米机型不向 builder 写入底层网络。
        if (!xiaomi && underlying != null) {
            // runCatching keeps a rejected underlying-network call from aborting TUN setup.
            runCatching { builder.setUnderlyingNetworks(arrayOf(underlying)) }
        }
        addAddresses(builder, options.getInet4Address())
        addAddresses(builder, options.getInet6Address())
        // Routes, DNS servers and per-app lists are written only when libbox asks for auto-route;
        // otherwise the TUN gets its addresses and nothing more.
        if (options.getAutoRoute()) {
            addRoutes(builder, options)
            addDnsServers(builder, options)
            // The builder rejects a disallowed app once an allowed one is set; addPackages catches
            // that per name, so with both lists present only the include list takes effect.
            addPackages(builder, options.getIncludePackage(), true)
            addPackages(builder, options.getExcludePackage(), false)
        }
        // setHttpProxy exists from API 29; bypass domains are drained from the libbox iterator
        // into a list before the proxy is built.
        if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val bypass = mutableListOf<String>()
            options.getHTTPProxyBypassDomain()?.let { iter ->
                while (iter.hasNext()) bypass += iter.next()
            }
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    options.getHTTPProxyServer(),
                    options.getHTTPProxyServerPort(),
                    bypass,
                ),
            )
        }
        // establish returns null when the app is not prepared or consent was revoked; that becomes
        // an exception so libbox sees the failure.
        val pfd = builder.establish() ?: throw IllegalStateException("VpnService.establish 失败")
        tunFd = pfd
        Log.i(TAG, "openTun fd=${pfd.fd} mtu=${options.getMTU()} underlying=${if (xiaomi) "unbound" else underlying}")
        // Only the integer goes to libbox; the ParcelFileDescriptor stays in tunFd and is closed
        // by closeTun.
        return pfd.fd
    }

    /**
     * Returns true exactly on the API levels where findConnectionOwner throws.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): ConnectionOwner {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw UnsupportedOperationException("findConnectionOwner 需要 API 29")
        }
        // getConnectionOwnerUid returns -1 when no owner is found, and a null manager is also
        // mapped to -1, so both cases reach the exception below.
        val uid = connectivity?.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        ) ?: -1
        if (uid < 0) throw IllegalStateException("connection owner 未找到")
        // A uid can be shared by several packages: with two packages, userName is the first and
        // androidPackageNames holds both; with none, both are empty.
        val packages = service.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
        return ConnectionOwner().apply {
            userId = uid
            userName = packages.firstOrNull().orEmpty()
            androidPackageNames = ArrayStringIterator(packages)
        }
    }

    /**
     * Any earlier callback is unregistered first, so at most one request is registered at a time.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        val cm = connectivity ?: return
        closeDefaultInterfaceMonitor(interfaceListener)
        interfaceListener = listener
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Each availability, capability or link change republishes the network; publishNetwork
            // itself drops VPNs and networks without a resolvable interface.
            override fun onAvailable(network: Network) = publish(network)

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) = publish(network)

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties,
            ) = publish(network)

            // Clears defaultNetwork only when it is the lost network, then publishes whatever the
            // system now reports as current, or reports an empty name with index -1 when there is
            // none.
            override fun onLost(network: Network) {
                if (defaultNetwork == network) defaultNetwork = null
                val fallback = UnderlyingNetwork.current(this@SingBoxPlatform.service)
                // Uses the listener captured at start, whereas publish reads interfaceListener.
                if (fallback != null) publish(fallback) else listener?.updateDefaultInterface("", -1, false, false)
            }
        }
        networkCallback = callback
        // Requiring an internet-capable, unrestricted, non-VPN network keeps this service's own
        // TUN from being matched.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val mainHandler = Handler(Looper.getMainLooper())
        // A request (not a listen) is called back only for the best network that satisfies it, the
        // system default outside the VPN, so another connected network never takes its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The Handler overload (API 26+) delivers callbacks on the main looper; on older
            // releases only the registration itself is posted to the main thread.
            cm.requestNetwork(request, callback, mainHandler)
        } else {
            mainHandler.post { cm.requestNetwork(request, callback) }
        }
        // Publishes the current network once, posted after registration, so libbox gets an
        // interface without waiting for a callback.
        mainHandler.post { publishCurrent(cm, listener) }
    }

    private fun publishCurrent(cm: ConnectivityManager, listener: InterfaceUpdateListener?) {
        // Returns silently when the system reports no current network; the registered callback is
        // left to publish one later.
        val network = UnderlyingNetwork.current(service) ?: return
        publishNetwork(cm, network, listener)
    }

    private fun publish(network: Network) {
        val cm = connectivity ?: return
        publishNetwork(cm, network, interfaceListener)
    }

    private fun publishNetwork(
        cm: ConnectivityManager,
        network: Network,
        listener: InterfaceUpdateListener?,
    ) {
        // Rejects networks without capabilities and all VPN transports, so the service's own TUN
        // is never reported as the default interface.
        val capabilities = cm.getNetworkCapabilities(network) ?: return
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
        val linkProperties = cm.getLinkProperties(network)
        val interfaceName = linkProperties?.interfaceName
        // Resolves the kernel index through java.net; a blank name, unknown name or lookup failure
        // gives -1, while an interface named wlan0 with java.net index 30 gives 30.
        val interfaceIndex = if (interfaceName.isNullOrBlank()) {
            -1
        } else {
            runCatching { NetworkInterface.getByName(interfaceName)?.index ?: -1 }.getOrDefault(-1)
        }
        // A network is recorded and published only when its name and index are both known;
        // otherwise defaultNetwork and the listener are left as they were.
        if (linkProperties == null || interfaceName.isNullOrBlank() || interfaceIndex < 0) return
        defaultNetwork = network
        // expensive is true when the network lacks NOT_METERED; constrained checks NOT_CONGESTED,
        // which needs API 28, and is false on older releases.
        val expensive = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val constrained = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
        // Keeps the system's underlying network in step with the new default, skipped under the
        // same isXiaomi condition as openTun; a failure here does not stop the listener update.
        if (!SingBoxConfig.isXiaomi()) {
            runCatching { service.setUnderlyingNetworks(arrayOf(network)) }
        }
        listener?.updateDefaultInterface(interfaceName, interfaceIndex, expensive, constrained)
        Log.i(TAG, "default interface $interfaceName index=$interfaceIndex")
    }

    /**
     * The argument is ignored: the callback stored by startDefaultInterfaceMonitor is
     * unregistered, and with none stored the method returns without touching interfaceListener.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        val registered = networkCallback ?: return
        // Unregistering a callback the system does not know throws IllegalArgumentException, so it
        // is caught and the fields are cleared either way.
        runCatching { connectivity?.unregisterNetworkCallback(registered) }
        networkCallback = null
        interfaceListener = null
    }

    /**
     * Joins ConnectivityManager networks with java.net interfaces by interface name; VPNs,
     * networks without capabilities or link properties, and names with no java.net match are
     * skipped.
     */
    @Throws(SocketException::class)
    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = connectivity ?: return ArrayNetworkInterfaceIterator(emptyList())
        val javaInterfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }
            ?: emptyList()
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        for (network in cm.allNetworks) {
            val capabilities = cm.getNetworkCapabilities(network) ?: continue
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val linkProperties = cm.getLinkProperties(network) ?: continue
            val interfaceName = linkProperties.interfaceName ?: continue
            // The java.net entry supplies the index, MTU, addresses and flags.
            val java = javaInterfaces.firstOrNull { it.name == interfaceName } ?: continue
            result += io.nekohasekai.libbox.NetworkInterface().apply {
                name = interfaceName
                index = java.index
                // 1500 is used when reading the MTU throws.
                mtu = runCatching { java.mtu }.getOrDefault(1500)
                addresses = ArrayStringIterator(interfacePrefixes(java))
                // substringBefore('%') strips an IPv6 scope suffix, so fe80::1%wlan0 becomes
                // fe80::1.
                dnsServer = ArrayStringIterator(
                    linkProperties.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') },
                )
                // Only default routes (prefix length 0) contribute gateways; routes without a
                // gateway and blank addresses are dropped.
                gateway = ArrayStringIterator(
                    linkProperties.routes
                        .filter { it.destination?.prefixLength == 0 }
                        .mapNotNull { it.gateway?.hostAddress?.substringBefore('%') }
                        .filter { it.isNotBlank() },
                )
                // The first match wins, so a network with both Wi-Fi and cellular transports is
                // reported as Wi-Fi.
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Libbox.InterfaceTypeWIFI
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                        Libbox.InterfaceTypeCellular
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                        Libbox.InterfaceTypeEthernet
                    else -> Libbox.InterfaceTypeOther
                }
                // UP and RUNNING come from the INTERNET capability, not from kernel state; an
                // internet network that supports multicast gets IFF_UP, IFF_RUNNING and
                // IFF_MULTICAST.
                var flags = 0
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                }
                if (java.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (java.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                if (java.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                this.flags = flags
                metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }
        return ArrayNetworkInterfaceIterator(result)
    }

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() = Unit

    override fun readWIFIState(): WIFIState = Libbox.newWIFIState("", "")

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) = Unit

    override fun registerMyInterface(name: String?) = Unit

    override fun startNeighborMonitor(listener: NeighborUpdateListener?) = Unit

    override fun sendNotification(notification: Notification?) = Unit

    override fun cancelNotification(identifier: String?, typeID: Int) = Unit

    override fun checkPlatformShell() = throw UnsupportedOperationException("platform shell 未启用")

    override fun usePlatformShell(): Boolean = false

    override fun openShellSession(
        user: PlatformUser?,
        command: String?,
        environ: StringIterator?,
        term: String?,
        rows: Int,
        cols: Int,
    ): ShellSession = throw UnsupportedOperationException("platform shell 未启用")

    override fun lookupUser(username: String?): PlatformUser =
        throw UnsupportedOperationException("lookupUser 未启用")

    override fun lookupSFTPServer(): String = throw UnsupportedOperationException("sftp 未启用")

    override fun readSystemSSHHostKey(): String =
        throw UnsupportedOperationException("ssh host key 未启用")

    /**
     * Build.MODEL is the device model, so devices of the same model report the same hostname.
     */
    override fun tailscaleHostname(): String = Build.MODEL

    override fun usePlatformBridge(): Boolean = false

    override fun createBridge(options: BridgeOptions?): BridgeSession =
        throw UnsupportedOperationException("platform bridge 未启用")

    /**
     * Close errors are ignored and tunFd is cleared either way, so a second call finds null and
     * does nothing.
     */
    fun closeTun() {
        runCatching { tunFd?.close() }
        tunFd = null
    }

    /**
     * A null iterator adds nothing; an address the builder rejects throws out to openTun's caller.
     */
    private fun addAddresses(builder: VpnService.Builder, iterator: RoutePrefixIterator?) {
        val iter = iterator ?: return
        while (iter.hasNext()) {
            val route = iter.next()
            builder.addAddress(route.address(), route.prefix())
        }
    }

    @Throws(UnknownHostException::class)
    private fun addRoutes(builder: VpnService.Builder, options: TunOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!addPrefixRoutes(builder, options.inet4RouteAddress, true)) builder.addRoute("0.0.0.0", 0)
            if (!addPrefixRoutes(builder, options.inet6RouteAddress, true)) builder.addRoute("::", 0)
            excludeRoutes(builder, options.inet4RouteExcludeAddress)
            excludeRoutes(builder, options.inet6RouteExcludeAddress)
        } else {
            if (!addPrefixRoutes(builder, options.inet4RouteRange)) builder.addRoute("0.0.0.0", 0)
            if (!addPrefixRoutes(builder, options.inet6RouteRange)) builder.addRoute("::", 0)
        }
    }

    /**
     * Returns whether at least one route was added so addRoutes can fall back to a default route;
     * asPrefix only has an effect on API 33+.
     */
    @Throws(UnknownHostException::class)
    private fun addPrefixRoutes(
        builder: VpnService.Builder,
        iterator: RoutePrefixIterator?,
        asPrefix: Boolean = false,
    ): Boolean {
        val iter = iterator ?: return false
        var added = false
        while (iter.hasNext()) {
            val route = iter.next()
            if (asPrefix && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // getByName on an address literal needs no DNS lookup; a malformed string raises
                // the declared UnknownHostException.
                builder.addRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
            } else {
                builder.addRoute(route.address(), route.prefix())
            }
            added = true
        }
        return added
    }

    @Throws(UnknownHostException::class)
    private fun excludeRoutes(builder: VpnService.Builder, iterator: RoutePrefixIterator?) {
        val iter = iterator ?: return
        // Returns before reading the iterator below API 33, where excludeRoute does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        while (iter.hasNext()) {
            val route = iter.next()
            builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
        }
    }

    /**
     * Adds libbox's servers in order, skipping blank entries; the two fixed resolvers are used
     * only when none was added, including when reading throws before the first one.
     */
    private fun addDnsServers(builder: VpnService.Builder, options: TunOptions) {
        var added = false
        runCatching {
            val iter = options.dnsServerAddress
            while (iter != null && iter.hasNext()) {
                val server = iter.next()
                if (!server.isNullOrBlank()) {
                    builder.addDnsServer(server)
                    added = true
                    Log.i(TAG, "tun dns=$server")
                }
            }
        }
        if (!added) {
            builder.addDnsServer("1.1.1.1")
            builder.addDnsServer("8.8.8.8")
            Log.i(TAG, "tun dns fallback=1.1.1.1,8.8.8.8")
        }
    }

    /**
     * Each name is tried on its own, so a package that is not installed or a rejected mix of lists
     * skips only that entry.
     */
    private fun addPackages(builder: VpnService.Builder, iterator: StringIterator?, allowed: Boolean) {
        val iter = iterator ?: return
        while (iter.hasNext()) {
            val name = iter.next()
            runCatching {
                if (allowed) builder.addAllowedApplication(name) else builder.addDisallowedApplication(name)
            }
        }
    }

    private fun interfacePrefixes(
        nif: java.net.NetworkInterface,
    ): List<String> = nif.interfaceAddresses.mapNotNull { address ->
        val hostAddress = address.address.hostAddress?.substringBefore('%') ?: return@mapNotNull null
        val prefixLength = address.networkPrefixLength.toInt()
        if (prefixLength < 0) null else "$hostAddress/$prefixLength"
    }
}
