/*
 * Result of a fetch: the raw frame with an optional request id, or a failure.
 */
package org.vd.dragon.node

sealed class NodeLinkFetch {
    data class Payload(val data: String, val requestId: String?) : NodeLinkFetch()
    data class Failed(
        val reason: String,
        val retryable: Boolean,
        val requestId: String? = null,
        val code: Int? = null,
    ) : NodeLinkFetch()
}
