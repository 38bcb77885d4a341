/*
 * Bridges sing-box's local DNS transport to Android's system resolver on whatever network the
 * constructor lambda returns at call time. Each exchange or lookup call blocks its caller. It
 * starts an asynchronous DnsResolver query that calls back on a shared cached thread pool, and a
 * one-count latch is released by the answer, by the error callback or by the context's cancel
 * hook. exchange forwards whole DNS wire messages and needs API 29. lookup returns newline-joined
 * addresses and falls back to a blocking Network.getAllByName below API 29.
 */
package org.vd.dragon.vpn.singbox

import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import android.system.ErrnoException
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SingBoxLocalDns(private val network: () -> Network?) : LocalDNSTransport {
    override fun raw(): Boolean = false

    override fun exchange(ctx: ExchangeContext, message: ByteArray?) {
        // A null message is rejected before any network or API check runs.
        val query = message ?: throw IllegalArgumentException("empty dns message")
        // The network is read once per call, so the whole query stays on it; null means there is
        // no default interface and the call throws.
        val activeNetwork = network()
            ?: throw IllegalStateException("missing default interface")
        // rawQuery exists only from API 29, and exchange has no fallback below it, unlike lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw UnsupportedOperationException("raw dns 需要 API 29")
        }
        val complete = CountDownLatch(1)
        val cancel = CancellationSignal()
        // Cancelling from the context stops the Android query and also releases the latch, so the
        // blocked thread returns without reporting any result.
        ctx.onCancel {
            cancel.cancel()
            complete.countDown()
        }
        // FLAG_NO_RETRY asks for a single attempt; the callback runs on EXECUTOR while the calling
        // thread waits in await.
        DnsResolver.getInstance().rawQuery(
            activeNetwork,
            query,
            DnsResolver.FLAG_NO_RETRY,
            EXECUTOR,
            cancel,
            object : DnsResolver.Callback<ByteArray> {
                override fun onAnswer(answer: ByteArray, rcode: Int) {
                    // Only rcode 0 (NOERROR) delivers the answer bytes; any other rcode, such as
                    // 3, is reported on its own and the answer is dropped.
                    if (rcode == 0) ctx.rawSuccess(answer) else ctx.errorCode(rcode)
                    complete.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    (error.cause as? ErrnoException)?.let {
                        ctx.errnoCode(it.errno)
                    } ?: ctx.errorCode(RCODE_SERVFAIL)
                    complete.countDown()
                }
            },
        )
        await(complete, cancel, ctx)
    }

    override fun lookup(ctx: ExchangeContext, networkType: String?, domain: String?) {
        // A null domain becomes an empty string, and blank names throw before any network is
        // looked up.
        val host = domain.orEmpty().also {
            if (it.isBlank()) throw IllegalArgumentException("empty domain")
        }
        val activeNetwork = network()
            ?: throw IllegalStateException("missing default interface")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 this call blocks without the ten-second limit, and two addresses come
            // back as "a\nb"; an unknown host maps to NXDOMAIN (3).
            try {
                ctx.success(
                    activeNetwork.getAllByName(host)
                        .mapNotNull { it.hostAddress }
                        .joinToString("\n"),
                )
            } catch (e: UnknownHostException) {
                ctx.errorCode(RCODE_NXDOMAIN)
            }
            return
        }
        val complete = CountDownLatch(1)
        val cancel = CancellationSignal()
        ctx.onCancel {
            cancel.cancel()
            complete.countDown()
        }
        val callback = object : DnsResolver.Callback<Collection<InetAddress>> {
            override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                if (rcode == 0) {
                    ctx.success(answer.mapNotNull { it.hostAddress }.joinToString("\n"))
                } else {
                    ctx.errorCode(rcode)
                }
                complete.countDown()
            }

            override fun onError(error: DnsResolver.DnsException) {
                (error.cause as? ErrnoException)?.let {
                    ctx.errnoCode(it.errno)
                } ?: ctx.errorCode(RCODE_SERVFAIL)
                complete.countDown()
            }
        }
        // The last character picks the record type: "tcp4" queries A, "udp6" queries AAAA, and
        // null, empty or any other value uses the overload without a type, which asks for both
        // families.
        val type = when {
            networkType.orEmpty().endsWith("4") -> DnsResolver.TYPE_A
            networkType.orEmpty().endsWith("6") -> DnsResolver.TYPE_AAAA
            else -> null
        }
        if (type != null) {
            DnsResolver.getInstance().query(
                activeNetwork,
                host,
                type,
                DnsResolver.FLAG_NO_RETRY,
                EXECUTOR,
                cancel,
                callback,
            )
        } else {
            DnsResolver.getInstance().query(
                activeNetwork,
                host,
                DnsResolver.FLAG_NO_RETRY,
                EXECUTOR,
                cancel,
                callback,
            )
        }
        await(complete, cancel, ctx)
    }

    /**
     * If an answer, an error or a cancel releases the latch first, this returns without reporting
     * anything further.
     */
    private fun await(done: CountDownLatch, cancel: CancellationSignal, ctx: ExchangeContext) {
        // If neither an answer nor a cancel arrives within 10 seconds, the query is cancelled, so
        // no late answer follows, and SERVFAIL is reported.
        if (!done.await(10, TimeUnit.SECONDS)) {
            cancel.cancel()
            ctx.errorCode(RCODE_SERVFAIL)
        }
    }

    private companion object {
        @Suppress("DEPRECATION")
        val EXECUTOR: ExecutorService = Executors.newCachedThreadPool()

        @Suppress("DEPRECATION")
        const val RCODE_NXDOMAIN = 3

        @Suppress("DEPRECATION")
        const val RCODE_SERVFAIL = 2
    }
}
