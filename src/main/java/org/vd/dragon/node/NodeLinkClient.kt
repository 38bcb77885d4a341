/*
 * Requests a subscription URL for a ref from a remote endpoint and sorts the outcome into a
 * payload or a failure. fetch sends a JSON POST with the ref, the auth data and the app and
 * version headers, then maps the HTTP status to a retryable or permanent failure. Only 2xx bodies
 * reach parseBody, which checks a business code and takes a non-blank string "data" as the URL.
 * Each failure carries a category tag, a retry flag and, when a response arrived, the X-Request-ID
 * and the code.
 */
package org.vd.dragon.node

import com.google.gson.JsonParser
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Default [NodeLinkFetcher]. OkHttp HTTP/1.1, no redirects.
 *
 * The request-id and parsed body are kept local to each `fetch` call.
 */
class NodeLinkClient(
    private val origin: String,
    private val app: String,
    private val version: String,
    client: OkHttpClient? = null,
) : NodeLinkFetcher {

    /**
     * An injected client is used as is, without these settings; with redirects off, a 3xx reaches
     * the status mapping instead of being followed.
     */
    private val http: OkHttpClient = client ?: OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    override suspend fun fetch(ref: String, authData: String): NodeLinkFetch {
        return try {
            val base = origin.trim().trimEnd('/')
            val body = JSONObject().put("ref", ref).toString()
            val request = Request.Builder()
                .url("$base/miniapi/client/appSubscribeUrl")
                .header("Authorization", authData)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("app", app)
                .header("version", version)
                .header("Cache-Control", "no-store")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            http.newCall(request).execute().use { response ->
                val rid = response.header("X-Request-ID")
                val code = response.code
                // A missing body becomes an empty string, which parseBody reports as a json
                // failure.
                val raw = response.body?.string().orEmpty()
                when {
                    code == 429 || code in 500..599 -> NodeLinkFetch.Failed("http", true, rid, code)
                    code == 401 || code == 403 || code == 422 || code == 426 ->
                        NodeLinkFetch.Failed("http", false, rid, code)
                    // Other non-2xx codes, such as 302 or 404, are permanent, since 5xx was taken
                    // above.
                    code !in 200..299 -> NodeLinkFetch.Failed("http", code >= 500, rid, code)
                    else -> parseBody(raw, rid)
                }
            }
        } catch (e: UnknownHostException) {
            // No response arrived, so no request id or code is attached.
            NodeLinkFetch.Failed("dns", true)
        } catch (e: IOException) {
            NodeLinkFetch.Failed("net", true)
        } catch (e: Exception) {
            NodeLinkFetch.Failed("net", true)
        }
    }

    private fun parseBody(raw: String, rid: String?): NodeLinkFetch {
        val obj = runCatching { JsonParser().parse(raw).asJsonObject }.getOrNull()
            ?: return NodeLinkFetch.Failed("json", false, rid)
        // A missing or non-numeric "code" is a json failure, not a biz one.
        val biz = runCatching { obj.get("code").asInt }.getOrNull()
            ?: return NodeLinkFetch.Failed("json", false, rid)
        // Business codes follow the HTTP rule: 429 and 5xx are retryable, and any other code but
        // 200 is permanent.
        if (biz == 429 || biz in 500..599) return NodeLinkFetch.Failed("biz", true, rid, biz)
        if (biz != 200) return NodeLinkFetch.Failed("biz", false, rid, biz)
        val data = obj.get("data") ?: return NodeLinkFetch.Failed("data", false, rid)
        // A number, object or null in "data" is rejected; only a JSON string counts as the URL.
        if (!data.isJsonPrimitive || !data.asJsonPrimitive.isString) {
            return NodeLinkFetch.Failed("data", false, rid)
        }
        val url = data.asString
        if (url.isBlank()) return NodeLinkFetch.Failed("data", false, rid)
        return NodeLinkFetch.Payload(url, rid)
    }
}
