/*
 * Per-user record storage; the resolver uses put, get and remove, looked up by user and ref.
 */
package org.vd.dragon.node

interface NodeLinkStore {
    fun put(userId: String, record: NodeLinkRecord)

    fun remove(userId: String, ref: String)

    fun get(userId: String, ref: String): NodeLinkRecord?

    fun retain(userId: String, refs: Set<String>)

    fun clear(userId: String)
}
