// Stand-in for the app's API servers (https://api.vendor.example/ and https://api.langpack.example/):
// one HTTPS MockWebServer on port 443 of the address stubs/hosts gives them, for the tests and the start command,
// told apart by Host.
package org.vd.dragon.stub

import com.google.gson.GsonBuilder
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object ApiServer {
    /** A node of the list that client/appSubscribe serves; a vip node is only for paying users. */
    data class Node(
        val name: String,
        val server: String,
        val port: Int,
        val url: String,
        val ref: String? = null,
        val vip: Boolean = false,
        val icon: String = "",
    )

    data class AdClick(val id: Int, val source: String, val sourceId: String)

    private var server: MockWebServer? = null
    private var state = ApiState()

    /** Listens on port 443 of the vendor host's address (stubs/hosts) with the key store named by -Ddragon.stub.keyStore; idempotent. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = "dragon-stub".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("dragon.stub.keyStore")).inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // The first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own TLS then
        // fails (its named groups don't initialise with Conscrypt's EC parameters ahead of SunEC).
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            start(InetAddress.getByName(VENDOR.substringAfter("//")), 443)
        }
    }

    /** Back to the initial state: the demo account, no sessions, orders, notice or clicks. */
    @Synchronized
    fun reset() {
        state = ApiState()
    }

    /** The last code sendEmailVerify issued to [email], as the user would read it in the mail. */
    @Synchronized
    fun emailCode(email: String): String? = state.emailCodes[email.lowercase()]

    /** The payment provider reports [tradeNo] paid: the order completes and extends the buyer's plan. */
    @Synchronized
    fun markOrderPaid(tradeNo: String) = state.markPaid(tradeNo)

    /** Every login issued so far stops working: user calls answer 401. */
    @Synchronized
    fun expireSessions() = state.sessions.clear()

    @Synchronized
    fun setNotice(title: String, content: String) = state.setNotice(title, content)

    /** The version checkAppUpdate offers (1.4.1, the app's own, at first). */
    @Synchronized
    fun setAppVersion(version: String, force: Boolean = false) {
        state.appVersion = version
        state.forceUpdate = force
    }

    @Synchronized
    fun setNodes(nodes: List<Node>) {
        state.nodes = nodes.toList()
    }

    @Synchronized
    fun adClicks(): List<AdClick> = state.clicks.toList()

    /** Rows are {key, source, zh-CN, en-US, fa-IR}; the package offered is served at its version. */
    @Synchronized
    fun setLanguagePackage(version: String, rows: List<Map<String, String>> = state.langRows) {
        state.langVersion = version
        state.langRows = rows.map { it.toMap() }
    }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val call = Call(
            request.method.orEmpty(),
            request.requestUrl,
            request.headers,
            request.body.readUtf8(),
        )
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        return if (host == LANGPACK) state.langpack(call) else state.vendor(call)
    }
}

internal const val VENDOR = "https://api.vendor.example"
internal const val LANGPACK = "api.langpack.example"

internal val gson = GsonBuilder().disableHtmlEscaping().create()

internal class Call(val method: String, val url: HttpUrl?, private val headers: Headers, val body: String) {
    val path: String = url?.encodedPath ?: "/"
    private val form: Map<String, String> by lazy {
        if (headers["Content-Type"]?.startsWith("application/x-www-form-urlencoded") != true) emptyMap()
        else body.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    fun header(name: String): String = headers[name].orEmpty()
    fun query(name: String): String = url?.queryParameter(name).orEmpty()
    fun field(name: String): String = form[name].orEmpty()
}

internal fun ok(data: Any): MockResponse = json(mapOf("code" to 200, "msg" to "success", "data" to data))

internal fun fail(code: Int, msg: String): MockResponse = json(mapOf("code" to code, "msg" to msg))

internal fun json(body: Any): MockResponse =
    MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

internal fun html(title: String, text: String): MockResponse =
    MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>")

internal fun notFound(): MockResponse = MockResponse().setResponseCode(404)
