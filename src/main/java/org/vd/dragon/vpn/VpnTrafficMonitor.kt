/*
 * A VpnService that offers a flow of traffic counters while a VPN network is up. Collecting
 * trafficFlow registers a callback for VPN-transport networks. When such a network's capabilities
 * change, an IO coroutine reads getTrafficStats every second and offers the map to the flow.
 * Ending collection unregisters the callback.
 */
package org.vd.dragon.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Process
import android.system.OsConstants

import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class VpnTrafficMonitor : VpnService() {
    private val trafficFlow: Flow<Map<String, Long>> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network, 
                caps: NetworkCapabilities
            ) {
                if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    // The loop runs in the flow's producer scope, so it is cancelled when
                    // collection ends.
                    launch(Dispatchers.IO) {
                        while(isActive) {
                            val stats = getTrafficStats()
                            // trySend never suspends; when the flow's buffer is full, this map is
                            // lost and the loop does not wait.
                            trySend(stats)
                            delay(1000)
                        }
                    }
                }
            }
        }
        
        // VPN networks are left out of a request unless NOT_VPN is removed.
        ContextCompat.getSystemService(this@VpnTrafficMonitor, ConnectivityManager::class.java)
            ?.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build(),
                callback,
            )

        // Keeps the producer open until the collector stops, then unregisters the same callback
        // instance.
        awaitClose {
            ContextCompat.getSystemService(this@VpnTrafficMonitor, ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(callback)
        }
    }

    private fun getTrafficStats(): Map<String, Long> {
        // The rx and tx values are cumulative device totals, so a per-second rate needs the
        // difference between two emissions.
        return mapOf(
            "rxBytes" to TrafficStats.getTotalRxBytes(),
            "txBytes" to TrafficStats.getTotalTxBytes(),
            "tcpPackets" to getProtocolStats(OsConstants.IPPROTO_TCP)
        )
    }

    private fun getProtocolStats(protocol: Int): Long {
        return try {
            val uid = Process.myUid()
            // Sums this app's received and sent bytes. A SecurityException yields -1.
            TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)
        } catch (e: SecurityException) {
            -1
        }
    }
}
