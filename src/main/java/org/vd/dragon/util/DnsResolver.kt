/*
 * Resolves a host name to address strings in three ways: the platform resolver, a chosen DNS
 * server queried through dnsjava, or DNS over HTTPS through OkHttp. Each entry point is a suspend
 * function that moves its blocking work onto the IO dispatcher. The custom and DoH paths turn any
 * exception into an empty list, so callers cannot tell a failure from a host with no records.
 */
package org.vd.dragon.util

import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type

object DnsResolver {


    // -------------------- 通用 IO dispatcher --------------------
    private val ioDispatcher = Dispatchers.IO

    // -------------------- 系统 DNS --------------------
    suspend fun systemResolve(
        host: String,
        timeoutMs: Long = 3000
    ): List<String> = withContext(ioDispatcher) {
        // withTimeout throws TimeoutCancellationException to the caller rather than returning an
        // empty list; only an unknown host gives emptyList(). The blocking lookup cannot be
        // cancelled, so it runs outside this scope and is left behind when the time is up.
        withTimeout(timeoutMs) {
            CoroutineScope(ioDispatcher).async {
                try {
                    InetAddress.getAllByName(host).map { it.hostAddress }
                } catch (e: UnknownHostException) {
                    emptyList()
                }
            }.await()
        }
    }

    // -------------------- 自定义 DNS (IPv4 / IPv6) --------------------
    suspend fun customResolve(
        host: String,
        dnsServer: String = "8.8.8.8",
        type: Int = Type.A, // Type.A / Type.AAAA
        timeoutSec: Int = 3
    ): List<String> = withContext(ioDispatcher) {
        try {
            // setTimeout is given seconds here, so the default of 3 waits up to three seconds for
            // the server.
            val resolver = SimpleResolver(dnsServer).apply { setTimeout(timeoutSec) }
            val lookup = Lookup(host, type).apply { setResolver(resolver) }
            val records = lookup.run()
            // A null result covers failed lookups. Only the A and AAAA record types yield
            // addresses; any other type returns an empty list.
            if (records.isNullOrEmpty()) emptyList()
            else when (type) {
                Type.A -> records.filterIsInstance<ARecord>().map { it.address.hostAddress }
                Type.AAAA -> records.filterIsInstance<AAAARecord>().map { it.address.hostAddress }
                else -> emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // -------------------- DOH --------------------
    suspend fun dohResolve(
        host: String,
        dohUrl: String = "https://dns.google/dns-query",
        bootstrapDns: List<String> = listOf("8.8.8.8", "8.8.4.4")
    ): List<String> = withContext(ioDispatcher) {
        try {
            // The bootstrap entries are IP literals, so getByName parses them without a lookup.
            // They let the client reach the DoH host without using the system resolver.
            val bootstrapHosts = bootstrapDns.map { InetAddress.getByName(it) }
            // A new client is built on every call, so lookups share no connection pool.
            val client = OkHttpClient()
            val doh = DnsOverHttps.Builder()
                .client(client)
                .url(dohUrl.toHttpUrl())
                .bootstrapDnsHosts(bootstrapHosts)
                .build()
            doh.lookup(host).map { it.hostAddress }
        } catch (e: Exception) {
            emptyList()
        }
    }

}
