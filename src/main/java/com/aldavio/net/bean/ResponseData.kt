package com.aldavio.net.bean

class ResponseFailed(val code: Int, val msg: String?, val e: Throwable? = null)

/**
 * The outcome of a call: data on success, [failed] otherwise.
 */
class ResponseData<T> private constructor(private val value: T?, private val failure: ResponseFailed?) {

    /**
     * Success means there is no failure, so success(null) is still a success.
     */
    fun isSuccess(): Boolean = failure == null

    /** The success value; the server may send none, then this is null despite its type. */
    @Suppress("UNCHECKED_CAST")
    val data: T
        get() = value as T

    /**
     * Throws on a success; check isSuccess first.
     */
    val failed: ResponseFailed
        get() = checkNotNull(failure) { "not a failure" }

    inline fun onSuccess(block: (T) -> Unit): ResponseData<T> {
        if (isSuccess()) block(data)
        return this
    }

    inline fun onFailed(block: (ResponseFailed) -> Unit): ResponseData<T> {
        if (!isSuccess()) block(failed)
        return this
    }

    companion object {
        fun <T> success(data: T?) = ResponseData(data, null)

        /**
         * Carries no exception.
         */
        fun <T> failed(code: Int, msg: String?) = ResponseData<T>(null, ResponseFailed(code, msg))

        fun <T> failed(failed: ResponseFailed) = ResponseData<T>(null, failed)
    }
}
