/*
 * Keeps node link records per user in memory and writes the whole map to a JSON file in the app's
 * files directory after every change, so records survive a process restart. The file is read
 * lazily on first access, and every read and write holds one lock. User ids and refs are stored
 * only as truncated SHA-256 hex keys.
 */
package org.vd.dragon.node

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.security.MessageDigest

/**
 * JSON 文件持久化缓存（写穿透），进程重启后仍可获取历史有效节点链路。
 */
internal class PersistentNodeLinkStore(context: Context) : NodeLinkStore {
    private val gson = Gson()
    private val cacheFile = File(context.filesDir, "node_link_cache.json")
    /**
     * The outer key is the hashed user id and the inner key is the hashed user-plus-ref. The file
     * is read on the first get, put, remove, clear or retain call, not in the constructor.
     */
    private val cache: MutableMap<String, MutableMap<String, NodeLinkRecord>> by lazy {
        synchronized(lock) { loadFromDisk() }
    }
    private val lock = Any()

    override fun get(userId: String, ref: String): NodeLinkRecord? = synchronized(lock) {
        cache[userKey(userId)]?.get(refKey(userId, ref))
    }

    override fun put(userId: String, record: NodeLinkRecord) {
        synchronized(lock) {
            val bucket = cache.getOrPut(userKey(userId)) { mutableMapOf() }
            bucket[refKey(userId, record.ref)] = record
            // Every put rewrites the entire file, so its cost grows with the total number of
            // records across all users.
            flushToDisk()
        }
    }

    override fun remove(userId: String, ref: String) {
        synchronized(lock) {
            // When the bucket exists, the file is rewritten even if the ref was not in it.
            val bucket = cache[userKey(userId)] ?: return
            bucket.remove(refKey(userId, ref))
            // Empty buckets are dropped, so no user entry is kept once its last record is gone.
            if (bucket.isEmpty()) cache.remove(userKey(userId))
            flushToDisk()
        }
    }

    override fun clear(userId: String) {
        synchronized(lock) {
            // The file is written only when the user had a bucket, which avoids a rewrite for
            // unknown users.
            if (cache.remove(userKey(userId)) != null) flushToDisk()
        }
    }

    override fun retain(userId: String, refs: Set<String>) {
        synchronized(lock) {
            val bucket = cache[userKey(userId)] ?: return
            // Refs are hashed the same way as the stored keys so membership can be tested. An
            // empty refs set removes every record of the user.
            val keep = refs.map { refKey(userId, it) }.toSet()
            val toRemove = bucket.keys.filter { it !in keep }
            if (toRemove.isNotEmpty()) {
                toRemove.forEach { bucket.remove(it) }
                if (bucket.isEmpty()) cache.remove(userKey(userId))
                flushToDisk()
            }
        }
    }

    private fun loadFromDisk(): MutableMap<String, MutableMap<String, NodeLinkRecord>> {
        val result = mutableMapOf<String, MutableMap<String, NodeLinkRecord>>()
        if (!cacheFile.isFile) return result
        // Any read or parse failure, including a null result from an empty file, is swallowed, so
        // a corrupt file acts like a missing one.
        runCatching {
            val type = object : TypeToken<List<StoreEntry>>() {}.type
            val entries: List<StoreEntry> = gson.fromJson(cacheFile.readText(), type)
            entries.forEach { entry ->
                result.getOrPut(entry.userKey) { mutableMapOf() }[entry.refKey] = entry.record
            }
        }
        return result
    }

    private fun flushToDisk() {
        // Write failures are ignored, so the in-memory map keeps the change even when the file
        // does not.
        runCatching {
            val entries = buildList {
                cache.forEach { (userKey, records) ->
                    records.forEach { (refKey, record) ->
                        add(StoreEntry(userKey = userKey, refKey = refKey, record = record))
                    }
                }
            }
            cacheFile.writeText(gson.toJson(entries))
        }
    }

    private fun userKey(userId: String) = sha256Prefix(userId)
    /**
     * Because the user id is part of the key, the same ref under two users gives two different
     * keys.
     */
    private fun refKey(userId: String, ref: String) = sha256Prefix("$userId:$ref")

    private fun sha256Prefix(value: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 hex characters, and the first 24 of them (96 bits) are
        // kept.
        return digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    /**
     * This is a flat row for the JSON form: the nested map is flattened to a list on write and
     * rebuilt from it on load.
     */
    private data class StoreEntry(
        val userKey: String,
        val refKey: String,
        val record: NodeLinkRecord,
    )
}
