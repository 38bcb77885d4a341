/*
 * Finds a physical non-VPN network with internet access and uses it to resolve hostnames to IPv4
 * literals, so lookups do not go through the VPN tunnel. resolveIpv4 calls current to choose the
 * network, and uses the default system resolver when current returns null. current prefers the
 * active network and otherwise takes the first other usable one. logResolve reports the outcome of
 * a resolveIpv4 call.
 */
package org.vd.dragon.vpn.singbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log

import androidx.core.content.ContextCompat

import java.net.Inet4Address
import java.net.InetAddress

object UnderlyingNetwork {
    private const val TAG = "sing-box"

    fun resolveIpv4(service: VpnService, host: String): String? {
        if (host.isBlank()) return null
        if (isIpv4(host)) return host

        val network = current(service)
        // Any lookup exception, such as an unknown host, becomes null, the same result as a host
        // with only IPv6 addresses.
        return runCatching {
            // Resolve through the underlying network when one is available, otherwise the default resolver.
            val addresses = if (network != null) network.getAllByName(host) else InetAddress.getAllByName(host)
            addresses.filterIsInstance<Inet4Address>().firstOrNull()?.hostAddress
        }.getOrNull()
    }

    fun current(context: Context): Network? {
        val manager = ContextCompat.getSystemService(context, ConnectivityManager::class.java) ?: return null
        val active = manager.activeNetwork
        // When the VPN itself is the active network, it fails isUsable here and the scan below
        // picks another network.
        if (active.isUsable(manager)) return active

        @Suppress("DEPRECATION")
        return manager.allNetworks.firstOrNull { network ->
            network != active && network.isUsable(manager)
        }
    }

    /**
     * The receiver is nullable because activeNetwork can be null, and that case counts as
     * unusable.
     */
    private fun Network?.isUsable(manager: ConnectivityManager): Boolean {
        if (this == null) return false
        val capabilities = manager.getNetworkCapabilities(this) ?: return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun isIpv4(host: String): Boolean {
        val parts = host.split('.')
        return parts.size == 4 && parts.all { it.toIntOrNull()?.let { value -> value in 0..255 } == true }
    }

    fun logResolve(host: String, ip: String?) {
        // An ip equal to host means the input was already a literal, so nothing is logged.
        if (ip != null && ip != host) {
            Log.i(TAG, "resolved $host -> $ip")
        } else if (ip == null) {
            Log.w(TAG, "resolve failed host=$host")
        }
    }
}
