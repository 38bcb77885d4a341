package com.aldavio.net.okhttp

import java.net.URLEncoder
import java.util.LinkedHashMap

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

open class SimHttpBuilder {
    val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    val FORM: MediaType = "application/x-www-form-urlencoded".toMediaType()

    //子类可以直接调用
    protected val params: MutableMap<String, Any> = LinkedHashMap()

    //默认请求头
    internal val headers: MutableMap<String, String> = LinkedHashMap()

    //check是否为JSON请求
    internal var contentType: MediaType? = null

    //请求参数生成
    fun buildRequestParams(): String {
        // Joins params as key=value pairs separated by "&" in insertion order, e.g. a=1 and b=2
        // give "a=1&b=2"; keys and values are URL-encoded as UTF-8 (a space becomes "+"), and no
        // params give an empty string.
        val stringBuilder = StringBuilder()
        params.entries.forEachIndexed { index, entry ->
            if (index != 0) {
                stringBuilder.append("&")
            }
            stringBuilder.append(URLEncoder.encode(entry.key, "UTF-8") + "=" + URLEncoder.encode(entry.value.toString(), "UTF-8"))
        }
        return stringBuilder.toString()
    }

    //params
    fun put(key: String, value: Any) {
        // Putting an existing key overwrites its value but keeps its original position.
        params[key] = value
    }

    fun header(key: String, value: String) {
        headers[key] = value
    }
}
