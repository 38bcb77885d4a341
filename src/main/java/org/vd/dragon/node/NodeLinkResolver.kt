/*
 * Turns a ref into a NodeLinkOutcome by trying the fetcher up to four times, waiting before each
 * retry, and handing any payload to NodeLinkCodec.parseFrame. A payload always ends the loop. A
 * Ready result is saved to the store, and an Unavailable result removes that ref's stored record.
 * Fetch failures either end the call at once, return a cached record when allowCache permits, or
 * lead to another attempt. Each stage is logged without letting logging affect the result.
 */
package org.vd.dragon.node

import android.util.Log
import kotlinx.coroutines.delay

class NodeLinkResolver(
    private val client: NodeLinkFetcher,
    private val store: NodeLinkStore,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
    private val supportedUrl: (String) -> Boolean = NodeLinkUrlSupport::isSupported,
    private val backoffMs: (Int) -> Long = { attempt -> 1000L shl (attempt - 1) },
) {
    suspend fun resolve(
        userId: String,
        ref: String,
        authData: String,
        allowCache: Boolean,
    ): NodeLinkOutcome {
        // Blank inputs fail before any fetch and are marked not retryable; a blank auth value
        // reports code 401.
        if (ref.isBlank()) return NodeLinkOutcome.Failed("empty_ref", false)
        if (authData.isBlank()) return NodeLinkOutcome.Failed("auth", false, code = 401)

        var lastRetryable: NodeLinkOutcome.Failed? = null
        // Attempt indices run from 0 to 3, so there are at most three backoff waits.
        repeat(4) { attempt ->
            if (attempt > 0) delay(backoffMs(attempt))
            when (val fetch = client.fetch(ref, authData)) {
                is NodeLinkFetch.Payload -> {
                    logStage("payload", fetch.requestId, 200, ref, attempt)
                    val outcome = NodeLinkCodec.parseFrame(
                        data = fetch.data,
                        requestIdHeader = fetch.requestId,
                        ref = ref,
                        authData = authData,
                        nowSeconds = nowSeconds(),
                        supportedUrl = supportedUrl,
                    )
                    // A parse failure is returned as it is and never retried, even though the
                    // fetch succeeded.
                    return when (outcome) {
                        is NodeLinkOutcome.Ready -> outcome.also {
                            logStage("ready", fetch.requestId, 200, ref, attempt)
                            store.put(userId, it.record)
                        }
                        is NodeLinkOutcome.Unavailable -> outcome.also { store.remove(userId, ref) }
                        is NodeLinkOutcome.Failed -> outcome.also {
                            logStage(it.reason, it.requestId, it.code, ref, attempt)
                        }
                    }
                }
                is NodeLinkFetch.Failed -> {
                    logStage(fetch.reason, fetch.requestId, fetch.code, ref, attempt)
                    if (!fetch.retryable) {
                        return NodeLinkOutcome.Failed(fetch.reason, false, fetch.requestId, fetch.code)
                    }
                    // The latest retryable failure is kept so the call can return it once the
                    // attempts run out.
                    lastRetryable = NodeLinkOutcome.Failed(fetch.reason, true, fetch.requestId, fetch.code)
                    // On rate limiting or network trouble, fall back to a cached record when allowed.
                    if ((fetch.code == 429 || fetch.reason == "net" || fetch.reason == "dns") && allowCache) {
                        store.get(userId, ref)?.let { cached ->
                            return NodeLinkOutcome.Ready(cached)
                        }
                    }
                    // Rate limiting stops at once with no further attempts, after the cache has
                    // been checked.
                    if (fetch.code == 429) return lastRetryable
                    // net and dns failures get two attempts: attempt 0 fails and waits 1000 ms,
                    // then a failure on attempt 1 returns.
                    if ((fetch.reason == "net" || fetch.reason == "dns") && attempt >= 1) return lastRetryable
                }
            }
        }
        // The loop only gets here when every attempt failed with some other retryable reason.
        if (allowCache) {
            store.get(userId, ref)?.let { return NodeLinkOutcome.Ready(it) }
        }
        return lastRetryable ?: NodeLinkOutcome.Failed("retry", true)
    }

    private fun logStage(stage: String, requestId: String?, code: Int?, ref: String, attempt: Int = 0) {
        // Any exception thrown while logging is swallowed, so logging never changes the outcome.
        runCatching {
            Log.i(
                "NodeLink",
                "stage=$stage attempt=$attempt code=$code${requestId ?: "-"} ref=${NodeLinkCodec.digestTail(ref)}",
            )
        }
    }
}
