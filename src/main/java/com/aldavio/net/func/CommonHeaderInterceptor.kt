/*
 * Adds the headers supplied by the function to every outgoing request before passing it down the
 * chain.
 */
package com.aldavio.net.func

import okhttp3.Interceptor
import okhttp3.Response

class CommonHeaderInterceptor(private val header: () -> Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // The map is fetched again on each request, so its values can change between calls;
        // addHeader appends, keeping any header of the same name already set.
        for ((key, value) in header.invoke()) {
            builder.addHeader(key, value)
        }
        return chain.proceed(builder.build())
    }
}
