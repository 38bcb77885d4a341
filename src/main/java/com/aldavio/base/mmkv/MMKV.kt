/*
 * Wraps MMKV as Kotlin property delegates. initMMKV stores the optional crypt key and initializes
 * MMKV under rootPath. Each IMMKVDelegate subclass is one store, reopened by name, process mode
 * and that key on every access. Its MMKVDelegate properties read and write entries keyed by
 * property name. initMMKV must run before any property is read, and the crypt key applies to every
 * store.
 */
package com.aldavio.base.mmkv

import android.content.Context
import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class MMKVBuilder {
    var defCryptKey: String? = null
    var rootPath: String = ""
}

/**
 * Shared by every store; set by initMMKV and null when no key was configured.
 */
private var cryptKey: String? = null

/**
 * Configures and opens MMKV for this process; every process that reads a store calls it first.
 */
fun initMMKV(context: Context, config: (MMKVBuilder) -> Unit) {
    val builder = MMKVBuilder().also(config)
    cryptKey = builder.defCryptKey
    MMKV.initialize(context, builder.rootPath)
}

/**
 * A key-value store named [mmkvName]; its MMKVDelegate properties are kept under their names.
 */
abstract class IMMKVDelegate {
    open fun mmkvName(): String = javaClass.simpleName

    open fun openMultiProcessMode(): Boolean = false

    /**
     * A getter rather than a cached field, so the store is fetched by ID on each property access.
     */
    internal val mmkv: MMKV
        get() = MMKV.mmkvWithID(
            mmkvName(),
            if (openMultiProcessMode()) MMKV.MULTI_PROCESS_MODE else MMKV.SINGLE_PROCESS_MODE,
            cryptKey,
        )

    /** Picks up values another process wrote. */
    fun refreshFromOtherProcess() = mmkv.checkContentChangedByOuterProcess()

    fun syncToDisk() = mmkv.sync()
}

class MMKVDelegate<T : Any>(private val type: KClass<T>, private val default: T) :
    ReadWriteProperty<IMMKVDelegate, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: IMMKVDelegate, property: KProperty<*>): T {
        val kv = thisRef.mmkv
        val key = property.name
        // Only String, Boolean, Int and Long are supported; any other type fails on read.
        return when (type) {
            String::class -> kv.decodeString(key, default as String)
            Boolean::class -> kv.decodeBool(key, default as Boolean)
            Int::class -> kv.decodeInt(key, default as Int)
            Long::class -> kv.decodeLong(key, default as Long)
            else -> error("unsupported type $type")
        } as T
    }

    override fun setValue(thisRef: IMMKVDelegate, property: KProperty<*>, value: T) {
        val kv = thisRef.mmkv
        val key = property.name
        when (value) {
            is String -> kv.encode(key, value)
            is Boolean -> kv.encode(key, value)
            is Int -> kv.encode(key, value)
            is Long -> kv.encode(key, value)
            else -> error("unsupported type $type")
        }
    }
}
