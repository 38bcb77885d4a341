/*
 * Provides the app's single repository of remote API calls, which take two paths. fetchNodeLink
 * calls appSubscribeUrl directly and reads the raw HTTP status and headers. It updates
 * NodeLinkGate when rate limited and turns each non-cancelled outcome into either a NodeLinkFetch
 * payload or a Failed that carries a kind, a retry flag, a request id and a code. callAPI runs any
 * other API call through retryCallAPI and the base class's call wrapper. It then maps server-level
 * and transport failures into ResponseData, emitting some through RemoteRepositoryException and
 * giving clock, DNS and timeout errors fixed codes.
 */
package org.vd.dragon.repository

import android.os.SystemClock
import android.util.Log
import com.aldavio.net.BaseRemoteRepository
import com.aldavio.net.bean.ResponseData
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import org.vd.dragon.data.BaseResponse
import org.vd.dragon.data.NodeRefBody
import org.vd.dragon.node.NodeLinkFetch
import org.vd.dragon.node.NodeLinkGate
import sim.v.core.libs.ILogger

object RemoteRepository : BaseRemoteRepository<API>() {

    /**
     * Tells the base class which Retrofit interface to build, and api below is typed as that
     * interface.
     */
    override val apiClass: Class<API>
        get() = API::class.java

    /**
     * The logger is created on first use; in this file only retryCallAPI logs through it.
     */
    private val log: ILogger by lazy { remoteRepositoryLog() }

    /**
     * 按 [ref] 拉取节点订阅链接，失败时按 http / biz / data / dns / net 归类返回。
     */
    internal suspend fun fetchNodeLink(ref: String): NodeLinkFetch {
        // elapsedRealtime is monotonic, so the logged durations do not shift when the wall clock
        // changes.
        val t0 = SystemClock.elapsedRealtime()
        return try {
            val resp: retrofit2.Response<BaseResponse<String>> = api.appSubscribeUrl(NodeRefBody(ref))
            // X-Request-ID, when present, appears in the log line and travels with each result
            // built from this response.
            val rid = resp.headers()["X-Request-ID"]
            val http = resp.code()
            Log.i("NodeLink", "http=$http rid=${rid ?: "-"} ${SystemClock.elapsedRealtime() - t0}ms")

            // With Retry-After: 3 the lock is raised to the 10 s minimum, so rateLimitedUntil is
            // now + 10000 ms; with Retry-After: 30 it is now + 30000 ms. A missing or non-numeric
            // header gives 0 and so also the 10 s minimum. The lock is in wall-clock milliseconds.
            if (http == 429) {
                val retryAfter = resp.headers()["Retry-After"]?.toIntOrNull() ?: 0
                val remain = resp.headers()["X-RateLimit-Remaining"]
                val reset = resp.headers()["X-RateLimit-Reset"]
                Log.w("NodeLink", "429 headers: Retry-After=$retryAfter X-RateLimit-Remaining=${remain ?: "-"} X-RateLimit-Reset=${reset ?: "-"}")
                // 被限流：记录 Retry-After，至少锁定 10 秒。
                NodeLinkGate.rateLimitRetryAfter = retryAfter
                NodeLinkGate.rateLimitedUntil = System.currentTimeMillis() +
                    retryAfter.coerceAtLeast(10) * 1000L
                return NodeLinkFetch.Failed("http", retryable = true, requestId = rid, code = http)
            }
            // Server errors are returned as retryable before the non-retryable checks below.
            if (http in 500..599) {
                return NodeLinkFetch.Failed("http", retryable = true, requestId = rid, code = http)
            }
            // These four statuses are returned as non-retryable HTTP failures.
            if (http == 401 || http == 403 || http == 422 || http == 426) {
                return NodeLinkFetch.Failed("http", retryable = false, requestId = rid, code = http)
            }
            // Any other non-2xx status, such as 404, lands here as non-retryable, since 5xx
            // already returned above and only codes of 600 or more would pass http >= 500.
            if (http !in 200..299) {
                return NodeLinkFetch.Failed("http", retryable = http >= 500, requestId = rid, code = http)
            }

            // A 2xx response without a parsed body is reported as a json failure that is not
            // retried.
            val body = resp.body()
                ?: return NodeLinkFetch.Failed("json", retryable = false, requestId = rid, code = http)
            // The envelope has its own code: 429 or 5xx there gives a retryable biz failure, and
            // any other code except 200 gives a non-retryable one; both report the envelope code,
            // not the HTTP status.
            if (body.code == 429 || body.code in 500..599) {
                return NodeLinkFetch.Failed("biz", retryable = true, requestId = rid, code = body.code)
            }
            if (body.code != 200) {
                return NodeLinkFetch.Failed("biz", retryable = false, requestId = rid, code = body.code)
            }
            val raw = body.data
            // Null, empty or whitespace-only data is a data failure; otherwise the raw string is
            // returned unchanged with the request id.
            if (raw.isNullOrBlank()) {
                return NodeLinkFetch.Failed("data", retryable = false, requestId = rid, code = body.code)
            }
            NodeLinkFetch.Payload(raw, rid)
        } catch (e: UnknownHostException) {
            Log.w("NodeLink", "dns ${e.javaClass.simpleName} ${SystemClock.elapsedRealtime() - t0}ms")
            NodeLinkFetch.Failed("dns", retryable = true)
        } catch (e: IOException) {
            Log.w("NodeLink", "net ${e.javaClass.simpleName} ${e.message} ${SystemClock.elapsedRealtime() - t0}ms")
            NodeLinkFetch.Failed("net", retryable = true)
        } catch (e: CancellationException) {
            // A cancelled caller stops here instead of reporting a net failure.
            throw e
        } catch (e: Exception) {
            // Any other exception is also reported as a retryable net failure, with no request id
            // or code.
            Log.w("NodeLink", "err ${e.javaClass.simpleName} ${e.message} ${SystemClock.elapsedRealtime() - t0}ms")
            NodeLinkFetch.Failed("net", retryable = true)
        }
    }

    /**
     * Passes retryCount 0, so each call makes one attempt. A transport success still needs the
     * envelope's isSuccess, and an envelope failure is both emitted and returned with its code and
     * message.
     */
    suspend fun <T> callAPI(call: suspend API.() -> BaseResponse<T>): ResponseData<T> {
        val response = retryCallAPI(retryCount = 0, call = call)
        return if (response.isSuccess()) {
            val data = response.data
            if (data.isSuccess()) {
                ResponseData.success(data.data)
            } else {
                RemoteRepositoryException.emit(data.code, data.msg)
                ResponseData.failed(data.code, data.msg)
            }
        } else {
            // This exact certificate message is mapped to code 10086, with a text asking the user
            // to correct the phone's system time, and is both emitted and returned.
            if (response.failed.msg == "Unacceptable certificate: CN=R11, O=Let's Encrypt, C=US") {
                RemoteRepositoryException.emit(10086, "手机系统时间有误，请校对时间")
                ResponseData.failed(10086, "手机系统时间有误,请校对时间")
            }else if (
                response.failed.e is UnknownHostException
                || (response.failed.msg ?: "").contains("No address associated with hostname", true)
            ) {
                // DNS failures, matched by exception type or by the hostname message, return -2
                // with a "network unavailable" text and are not emitted.
                ResponseData.failed(-2, "网络不可用")
            } else {
                // Timeouts return -100 with a "network timeout" text and are not emitted, so only
                // the remaining errors reach RemoteRepositoryException.
                if (isTimeout(response.failed.e, response.failed.msg)) {
                    ResponseData.failed(-100, "网络超时")
                } else {
                    RemoteRepositoryException.emit(response.failed.e)
                    ResponseData.failed(response.failed)
                }
            }
        }
    }

    /**
     * Recurses while retryCount is above zero and shouldRetry allows it, so the default of 3 means
     * up to four attempts. The last failed response is returned as it is.
     */
    private suspend fun <T> retryCallAPI(
        retryCount: Int = 3,
        call: suspend API.() -> BaseResponse<T>
    ): ResponseData<BaseResponse<T>> {
        // Runs the lambda against api through the base class's call, whose ResponseData is checked
        // for a success or a failed side.
        val callResponse = this.call { api.call() }
        return if (callResponse.isSuccess()) {
            callResponse
        } else {
            if (retryCount > 0 && shouldRetry(callResponse.failed.e)) {
                log.d("retryCallAPI: retryCount = $retryCount")
                retryCallAPI(retryCount = retryCount - 1, call = call)
            } else {
                callResponse
            }
        }
    }

    /**
     * Timeouts, interrupted I/O and DNS failures are not retried, while any other error, including
     * a null one, is.
     */
    private fun shouldRetry(error: Throwable?): Boolean {
        return when (error) {
            is SocketTimeoutException -> false
            is InterruptedIOException -> false
            is UnknownHostException -> false
            else -> true
        }
    }

    /**
     * A SocketTimeoutException always counts as a timeout; otherwise the message decides,
     * case-insensitively. For example, "timeout" matches, but "Read timed out" does not because it
     * lacks that word.
     */
    private fun isTimeout(error: Throwable?, msg: String?): Boolean {
        return when (error) {
            is SocketTimeoutException -> true
            is InterruptedIOException -> {
                (msg ?: "").contains("timeout", true)
            }
            else -> {
                (msg ?: "").contains("timeout", true)
            }
        }
    }
}
