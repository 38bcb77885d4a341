package org.vd.dragon.node

/**
 * What resolving a node ref gave: the node's link, a node that is gone, or a failure with its
 * stage (reason), whether a retry may help, the request id and the HTTP or business code.
 */
sealed class NodeLinkOutcome {
    /**
     * The only outcome that carries a link.
     */
    data class Ready(val record: NodeLinkRecord) : NodeLinkOutcome()
    /**
     * The node is gone; only the request id comes with it.
     */
    data class Unavailable(val requestId: String?) : NodeLinkOutcome()
    /**
     * code is null when neither an HTTP nor a business code was given; message() checks reason
     * "auth" and codes 429 and 422.
     */
    data class Failed(
        val reason: String,
        val retryable: Boolean,
        val requestId: String? = null,
        val code: Int? = null,
    ) : NodeLinkOutcome()
}

/**
 * A resolved node; port is kept as the text the server sent, savedAt in epoch milliseconds.
 */
data class NodeLinkRecord(
    val ref: String,
    val name: String,
    val server: String,
    val port: String,
    val url: String,
    val savedAt: Long,
)
