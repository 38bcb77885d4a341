/*
 * Builds OkHttp clients that speak only HTTP/1.1, use fixed timeouts, log every call and resolve
 * hosts with a resolver that prefers IPv4, and it can also clear a process-wide network binding.
 * newClient makes a builder, passes it through configure, then applies the caller's block before
 * building, so caller settings win. Name resolution runs through Ipv4Dns, which tries the system
 * lookup first and only then the platform A query and getAllByName.
 */
package org.vd.dragon.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import sim.v.core.libs.ILogger
import sim.v.core.libs.createLog

object ApiHttp {
    private const val TAG = "ApiHttp"

    /**
     * Logs method, path, status and elapsed milliseconds for each call; on failure it logs the
     * exception class and message, then rethrows so OkHttp still sees the error.
     */
    private val timing = Interceptor { chain ->
        val start = SystemClock.elapsedRealtime()
        val request = chain.request()
        try {
            val response = chain.proceed(request)
            Log.i(
                TAG,
                "${request.method} ${request.url.encodedPath} ${response.code} ${SystemClock.elapsedRealtime() - start}ms",
            )
            response
        } catch (error: Exception) {
            Log.w(
                TAG,
                "${request.method} ${request.url.encodedPath} ${error.javaClass.simpleName} ${error.message} ${SystemClock.elapsedRealtime() - start}ms",
            )
            throw error
        }
    }

    private val closeConnection = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("Connection", "close")
                .build(),
        )
    }

    fun netLogFactory(): ILogger = createLog("SimNet")

    /**
     * Passing null drops any process network binding so sockets follow the default network again;
     * a missing ConnectivityManager returns quietly and any failure is only logged.
     */
    fun releaseProcessNetwork(context: Context) {
        val app = context.applicationContext
        val connectivity = ContextCompat.getSystemService(app, ConnectivityManager::class.java) ?: return
        runCatching { connectivity.bindProcessToNetwork(null) }
            .onSuccess { Log.i(TAG, "process network cleared") }
            .onFailure { Log.w(TAG, "clear process network ${it.message}") }
    }

    /**
     * Mutates and returns the same builder. The 15 s call timeout caps the whole call, so an 8 s
     * connect followed by 7 s of reading already ends it.
     */
    fun configure(builder: OkHttpClient.Builder, context: Context? = null): OkHttpClient.Builder {
        builder.protocols(listOf(Protocol.HTTP_1_1))
        builder.retryOnConnectionFailure(true)
        builder.connectTimeout(8, TimeUnit.SECONDS)
        builder.readTimeout(12, TimeUnit.SECONDS)
        builder.writeTimeout(12, TimeUnit.SECONDS)
        builder.callTimeout(15, TimeUnit.SECONDS)
        builder.addInterceptor(timing)
        builder.dns(Ipv4Dns)
        return builder
    }

    /**
     * extra runs after configure, so timeouts, dns or protocols set inside it replace these
     * defaults.
     */
    fun newClient(context: Context? = null, extra: OkHttpClient.Builder.() -> Unit = {}): OkHttpClient {
        val builder = OkHttpClient.Builder()
        configure(builder, context)
        builder.extra()
        return builder.build()
    }

    /**
     * Runs the resolver callbacks, creating threads as needed and reusing idle ones.
     */
    private val DNS_EXECUTOR = Executors.newCachedThreadPool()

    // Asks the platform resolver for A records only, waiting up to two seconds for an answer.
    private fun queryA(hostname: String): List<InetAddress> {
        // DnsResolver exists only from API 29, so older devices get an empty list and the lookup
        // falls back to getAllByName.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val latch = CountDownLatch(1)
        var result: List<InetAddress> = emptyList()
        DnsResolver.getInstance().query(
            null,
            hostname,
            DnsResolver.TYPE_A,
            0,
            DNS_EXECUTOR,
            CancellationSignal(),
            object : DnsResolver.Callback<Collection<InetAddress>> {
                override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                    // A non-zero rcode leaves the result empty, and IPv6 entries are dropped.
                    if (rcode == 0) result = answer.filterIsInstance<Inet4Address>()
                    latch.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    latch.countDown()
                }
            },
        )
        // The await result is ignored, so after two seconds without an answer the result is
        // usually still empty.
        latch.await(2, TimeUnit.SECONDS)
        return result
    }

    /**
     * Returns the IPv4 entries when any exist, otherwise all addresses; for example [v6, v4a]
     * gives [v4a] and [v6] gives [v6].
     */
    private fun preferIpv4(addresses: Array<InetAddress>?): List<InetAddress> {
        if (addresses.isNullOrEmpty()) return emptyList()
        val v4 = addresses.filterIsInstance<Inet4Address>()
        return if (v4.isEmpty()) addresses.toList() else v4
    }

    // Uses the system resolver first, keeping its IPv4 answers when it has any; when it yields
    // nothing, falls back to an A query plus getAllByName.
    private object Ipv4Dns : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Any lookup failure, including UnknownHostException, becomes an empty list so the
            // fallback runs.
            val system = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrDefault(emptyList())
            if (system.isNotEmpty()) return preferIpv4(system.toTypedArray())
            // The linked set keeps the A-query answers first and drops any address getAllByName
            // returns again.
            val merged = linkedSetOf<InetAddress>()
            merged.addAll(queryA(hostname))
            runCatching { merged.addAll(preferIpv4(InetAddress.getAllByName(hostname))) }
            // OkHttp treats UnknownHostException as "no address for this host".
            if (merged.isEmpty()) throw UnknownHostException(hostname)
            return merged.toList()
        }
    }
}
