/*
 * Removes every uuid_token parameter from a vlessmax credential URI so that the URI can be logged.
 * Null and other strings pass through unchanged.
 */
package org.vd.dragon.vpn.vlessmax

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** 凭据 URI 脱敏：去掉 uuid_token 查询参数，避免泄露。 */
object VlessMaxCredential {
    @JvmStatic
    fun redact(value: String?): String? {
        if (value == null || !value.startsWith("vlessmax://", ignoreCase = true)) return value
        return try {
            val raw = URI(value).rawQuery
            // Keys are decoded the same way the parser decodes them, so an encoded spelling of
            // uuid_token is dropped too.
            val kept = raw?.split("&")
                ?.filter { segment ->
                    segment.substringBefore("=")
                        .replace("+", "%2B")
                        .let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) } != "uuid_token"
                }
                .orEmpty()
            // Rebuilds from the original text, keeping the remaining segments' encoding and the
            // fragment, and drops the '?' when nothing is left.
            val q = value.indexOf('?')
            if (q < 0) value else {
                val fragment = value.indexOf('#', q)
                val path = value.substring(0, q)
                val fragmentPart = if (fragment >= 0) value.substring(fragment) else ""
                if (kept.isEmpty()) "$path$fragmentPart"
                else "$path?${kept.joinToString("&")}$fragmentPart"
            }
        } catch (_: Exception) {
            "vlessmax://<invalid>"
        }
    }
}
