/*
 * Retrofit converters built on Gson. Responses are read fully as text, optionally checked by a
 * pre-check, then parsed with the given adapter. Requests are serialized to JSON with a UTF-8 JSON
 * media type.
 */
package com.aldavio.net.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter

class CompatibleGsonStringResponseBodyConverter : Converter<ResponseBody, String> {
    /**
     * use closes the body once it has been read.
     */
    override fun convert(value: ResponseBody): String = value.use { it.string() }
}

/**
 * Parses the body with [adapter]; a pre-check that answers false fails the call with its message.
 */
class CompatibleGsonResponseBodyConverter(
    private val gson: Gson,
    private val adapter: TypeAdapter<*>,
    private val onResponsePreCheckCallback: ((gson: Gson, resBody: String) -> Pair<Boolean, String?>)?,
) : Converter<ResponseBody, Any?> {
    override fun convert(value: ResponseBody): Any? {
        val body = value.use { it.string() }
        // A null callback or a null result skips the check; a false result becomes an IOException,
        // which Retrofit reports as a failed call.
        onResponsePreCheckCallback?.invoke(gson, body)?.let { (ok, msg) ->
            if (!ok) throw IOException(msg)
        }
        return adapter.fromJson(body)
    }
}

class CompatibleGsonRequestBodyConverter(
    gson: Gson,
    adapter: TypeAdapter<*>,
) : Converter<Any?, RequestBody> {
    @Suppress("UNCHECKED_CAST")
    private val adapter = adapter as TypeAdapter<Any?>

    override fun convert(value: Any?): RequestBody =
        adapter.toJson(value).toRequestBody("application/json; charset=UTF-8".toMediaType())
}
