/*
 * Suspending source of the encoded frame for a ref and authData.
 */
package org.vd.dragon.node

interface NodeLinkFetcher {
    suspend fun fetch(ref: String, authData: String): NodeLinkFetch
}
