/*
 * Retrofit converter factory that chooses converters by the declared Java type: responses declared
 * exactly as String get a string converter, and every other response or request type goes through
 * a Gson TypeAdapter looked up for that type. The optional pre-check callback receives the Gson
 * instance and the raw body text and returns a Boolean and optional String pair; it is passed only
 * to the response converter, never to the request side.
 */
package com.aldavio.net.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

class CompatibleGsonConverterFactory(
    private val gson: Gson = Gson(),//兼容一些gson解析的业务json
    private val onResponsePreCheckCallback: ((gson: Gson, resBody: String) -> Pair<Boolean, String?>)? = null
) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // Equality is exact, so only a plain String return type takes this branch; a generic type
        // such as List<String> still goes through Gson.
        return if (type == String::class.java) {
            CompatibleGsonStringResponseBodyConverter()
        } else {
            val adapter = gson.getAdapter(TypeToken.get(type))
            CompatibleGsonResponseBodyConverter(gson, adapter, onResponsePreCheckCallback)
        }
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        val adapter = gson.getAdapter(TypeToken.get(type))
        return CompatibleGsonRequestBodyConverter(gson, adapter)
    }

}
