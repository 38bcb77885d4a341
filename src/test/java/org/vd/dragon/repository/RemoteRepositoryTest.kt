/*
 * Runs RemoteRepository.callAPI against a MockWebServer and an unresolvable host. It checks
 * success data, the request path, business error codes, and the code each transport failure maps
 * to. Each case first calls pointAt, which re-initialises Simnet, so calls go to whichever base
 * URL was set last, and responses must be enqueued before the call that consumes them. Failures
 * reported to RemoteRepositoryException's listeners are collected in emitted. The listener is
 * added when the instance is built and removed in tearDown, so one test's reports never reach
 * another.
 */
package org.vd.dragon.repository

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import com.aldavio.net.Simnet
import java.net.InetAddress
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.vd.dragon.net.ApiHttp

/** A device whose resolver knows no name (Robolectric's own DnsResolver needs a real network). */
@Implements(DnsResolver::class)
class NoDnsResolver {
    /**
     * Every query is answered on the given executor with an empty address list and code 3, so any
     * name lookup in these tests finds no address.
     */
    @Implementation
    fun query(
        network: Network?, domain: String, nsType: Int, flags: Int, executor: Executor,
        cancellationSignal: CancellationSignal?, callback: DnsResolver.Callback<in List<InetAddress>>,
    ) = executor.execute { callback.onAnswer(emptyList(), 3) }
}

/** callAPI's outcomes: data, business failures, and each kind of transport failure. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoDnsResolver::class])
class RemoteRepositoryTest {
    private val server = MockWebServer()
    private val emitted = mutableListOf<Pair<Int, String?>>()
    /**
     * The lambda is held in a field so that tearDown can remove the same instance it added.
     */
    private val listener: (Int, String?) -> Unit = { code, msg -> emitted += code to msg }

    /**
     * JUnit builds a new instance for each test, so each test registers its own listener and
     * starts with an empty emitted.
     */
    init {
        RemoteRepositoryException.addListener(listener)
    }

    @After
    fun tearDown() {
        RemoteRepositoryException.removeListener(listener)
        server.shutdown()
    }

    /**
     * The extra settings run after ApiHttp.configure, so they can override its choices, as the
     * read timeout below does.
     */
    private fun pointAt(baseUrl: String, extra: okhttp3.OkHttpClient.Builder.() -> Unit = {}) =
        Simnet.initialize(baseUrl) { okhttpBuilder = { ApiHttp.configure(this); extra() } }

    private fun body(json: String) = MockResponse().setBody(json).setHeader("Content-Type", "application/json")

    @Test
    fun successGivesDataAndBusinessFailureIsEmitted() = runBlocking {
        pointAt(server.url("/").toString())
        // MockWebServer serves queued responses in order: the first goes to deviceToken, the
        // second to userInfo.
        server.enqueue(body("""{"code":200,"msg":"ok","data":{"token":"t-1"}}"""))
        server.enqueue(body("""{"code":401,"msg":"登录已过期","data":null}"""))

        val ok = RemoteRepository.callAPI { deviceToken("d", "android", "", "1.4.1", "0") }
        assertTrue(ok.isSuccess())
        assertEquals("t-1", ok.data.token)
        // takeRequest returns the earliest request, the deviceToken call, which must have gone to
        // the checkClientInfo path.
        assertEquals("/miniapi/passport/comm/checkClientInfo", server.takeRequest().path)

        val expired = RemoteRepository.callAPI { userInfo("t-1") }
        assertEquals(401, expired.failed.code)
        assertEquals("登录已过期", expired.failed.msg)
        // Only the 401 reached the listener; the successful 200 emitted nothing.
        assertEquals(listOf(401 to "登录已过期"), emitted)
    }

    @Test
    fun transportFailuresMapToTheirCodes() = runBlocking {
        // With NoDnsResolver the .invalid host never resolves, and that lookup failure maps to -2.
        pointAt("https://nowhere.invalid/")
        assertEquals(-2, RemoteRepository.callAPI { checkAppUpdate() }.failed.code)

        // NO_RESPONSE keeps the connection open without replying, so the 300 ms read timeout fires
        // and maps to -100.
        pointAt(server.url("/").toString()) { readTimeout(300, TimeUnit.MILLISECONDS) }
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        assertEquals(-100, RemoteRepository.callAPI { checkAppUpdate() }.failed.code)

        pointAt(server.url("/").toString()) {
            // The interceptor throws before any request leaves, so the handshake failure maps to
            // 10086 without a real certificate.
            addInterceptor { throw SSLHandshakeException("Unacceptable certificate: CN=R11, O=Let's Encrypt, C=US") }
        }
        assertEquals(10086, RemoteRepository.callAPI { checkAppUpdate() }.failed.code)

        pointAt(server.url("/").toString())
        server.enqueue(MockResponse().setResponseCode(500))
        val failed = RemoteRepository.callAPI { checkAppUpdate() }.failed
        assertEquals(500, failed.code)
        // Only 10086 and 500 were emitted; the -2 and -100 failures reached no listener.
        assertEquals(listOf(10086, 500), emitted.map { it.first })
    }
}
