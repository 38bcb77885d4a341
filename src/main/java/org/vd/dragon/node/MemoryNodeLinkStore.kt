/*
 * Keeps NodeLinkRecord values in memory as JSON strings in a concurrent map. Each key is built
 * from a hashed user and a hashed ref, so all of a user's entries share one prefix, which clear
 * and retain use.
 */
package org.vd.dragon.node

import com.google.gson.Gson

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class MemoryNodeLinkStore : NodeLinkStore {
    private val gson = Gson()
    private val values = ConcurrentHashMap<String, String>()

    override fun get(userId: String, ref: String): NodeLinkRecord? {
        val raw = values[id(userId, ref)] ?: return null
        // A stored string that fails to parse yields null, just as a missing key does.
        return runCatching { gson.fromJson(raw, NodeLinkRecord::class.java) }.getOrNull()
    }

    override fun put(userId: String, record: NodeLinkRecord) {
        values[id(userId, record.ref)] = gson.toJson(record)
    }

    override fun remove(userId: String, ref: String) {
        values.remove(id(userId, ref))
    }

    override fun clear(userId: String) {
        val prefix = userPrefix(userId)
        values.keys.filter { it.startsWith(prefix) }.forEach { values.remove(it) }
    }

    /**
     * Deletes this user's entries whose ref is not in refs, so an empty set clears the user; refs
     * with no stored entry change nothing.
     */
    override fun retain(userId: String, refs: Set<String>) {
        val keep = refs.map { id(userId, it) }.toSet()
        val prefix = userPrefix(userId)
        values.keys.filter { it.startsWith(prefix) && it !in keep }.forEach { values.remove(it) }
    }

    private fun userPrefix(userId: String): String {
        val owner = hash(userId)
        return "u:$owner:"
    }

    private fun id(userId: String, ref: String): String {
        val owner = hash(userId)
        // The ref is hashed together with the userId, so the same ref under two users gives
        // different keys.
        val node = hash("$userId:$ref")
        return "u:$owner:r:$node"
    }

    // First 24 hex characters of the SHA-256 digest.
    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Each byte becomes two lowercase hex digits, so 24 characters keep the first 12 bytes of
        // the digest.
        return bytes.joinToString("") { "%02x".format(it) }.take(24)
    }
}
