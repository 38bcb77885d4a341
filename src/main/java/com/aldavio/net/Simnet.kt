package com.aldavio.net

import com.aldavio.net.bean.ResponseData
import com.aldavio.net.bean.ResponseFailed
import com.aldavio.net.converter.CompatibleGsonConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit

/**
 * The app's one Retrofit: one OkHttpClient, built with the timeout first and the caller's
 * okhttpBuilder after it, so the caller's settings win.
 */
object Simnet {
    class Builder {
        var timeoutSeconds: Int = 10
        var okhttpBuilder: OkHttpClient.Builder.() -> Unit = {}
    }

    private var retrofit: Retrofit? = null

    fun initialize(baseUrl: String, block: Builder.() -> Unit) {
        val config = Builder().apply(block)
        // Timeouts are set first and okhttpBuilder is applied after, so a caller's timeout
        // replaces these.
        val client = OkHttpClient.Builder()
            .connectTimeout(config.timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(config.timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(config.timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .apply(config.okhttpBuilder)
            .build()
        // Calling initialize again replaces the Retrofit; services created earlier keep the old
        // client.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(CompatibleGsonConverterFactory())
            .build()
    }

    fun <T> create(service: Class<T>): T =
        checkNotNull(retrofit) { "Simnet.initialize was not called" }.create(service)
}

abstract class BaseRemoteRepository<API> {
    abstract val apiClass: Class<API>

    /** Made on each use from the Retrofit that Simnet holds now. */
    protected val api: API
        get() = Simnet.create(apiClass)

    /**
     * Runs [block]; any failure becomes ResponseData.failed with the exception and its message, an
     * HTTP error with its status code.
     */
    suspend fun <R> call(block: suspend () -> R): ResponseData<R> = try {
        ResponseData.success(block())
    } catch (e: Throwable) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of returning a failure.
        if (e is kotlinx.coroutines.CancellationException) throw e
        // -1 for anything that is not an HTTP status error.
        ResponseData.failed(ResponseFailed((e as? HttpException)?.code() ?: -1, e.message, e))
    }
}
