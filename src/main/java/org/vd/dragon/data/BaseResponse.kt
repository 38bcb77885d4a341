package org.vd.dragon.data

/**
 * The server's envelope; code 200 means success.
 */
data class BaseResponse<T>(
    val code: Int,
    val msg: String?,
    val data: T?
) {
    /**
     * Any other code, another 2xx included, counts as a failure.
     */
    fun isSuccess(): Boolean = code == 200
}
