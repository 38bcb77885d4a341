/*
 * Fetches language-package metadata and package bytes over HTTPS. query joins origin with
 * QUERY_PATH, sends it through execute, parses the UTF-8 text with LanguagePackage.parseQuery and
 * unwraps the envelope. download sends a given URL through execute and refuses empty bodies.
 * execute checks every URL, follows redirects by hand, and returns null for non-200 replies and
 * IOException, which the public methods turn into Err reasons.
 */
package org.vd.dragon.language

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * 拉包：query 取元信息，download 取包体。失败一律返回 null / Err。
 *
 * 自带 OkHttpClient：强制 HTTP/1.1 + 短总超时（整体不超 ~15s）；禁自动重定向，改由 [execute] 手动跟 3xx
 * 并逐跳过 https 校验，不让 Location 绕开 https-only 校验。
 */
internal class LanguagePackageClient(
    private val origin: String,
    client: OkHttpClient? = null,
) {
    /**
     * A client passed in is used as is, so HTTP/1.1 and disabled auto-redirects hold only for the
     * default one, and execute needs redirects off to see each 3xx itself.
     */
    private val http: OkHttpClient = client ?: OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun query(): LanguagePackageResult<LanguagePackageMeta> {
        val bytes = execute("${origin.trim().trimEnd('/')}${LanguagePackage.QUERY_PATH}")
            ?: return LanguagePackageResult.Err("query http failed")
        return when (val parsed = LanguagePackage.parseQuery(String(bytes, Charsets.UTF_8))) {
            is LanguagePackageResult.Err -> parsed
            is LanguagePackageResult.Ok -> {
                val q = parsed.value
                if (q.code != 200) LanguagePackageResult.Err("query business code=${q.code}")
                else q.meta?.let { LanguagePackageResult.Ok(it) }
                    ?: LanguagePackageResult.Err("missing package meta")
            }
        }
    }

    fun download(url: String): LanguagePackageResult<ByteArray> {
        val bytes = execute(url) ?: return LanguagePackageResult.Err("download http failed")
        if (bytes.isEmpty()) return LanguagePackageResult.Err("empty package body")
        return LanguagePackageResult.Ok(bytes)
    }

    /** 手动跟随 3xx（≤5 跳），逐跳过 https 校验，只拿最终 200 body；HTTP/1.1 已由 [http] 保证。 */
    private fun execute(url: String, maxRedirects: Int = 5): ByteArray? {
        return try {
            var current = when (val v = LanguagePackage.validateHttpsUrl(url)) {
                is LanguagePackageResult.Ok -> v.value
                is LanguagePackageResult.Err -> return null
            }
            var hop = 0
            // hop counts redirects followed, so with 5 at most six requests go out and a sixth
            // redirect leaves the loop with null.
            while (hop <= maxRedirects) {
                val req = Request.Builder()
                    .url(current)
                    .header("Accept", "application/json")
                    .header("app", "android")
                    .get()
                    .build()
                // use closes each response; the 3xx branch yields null to loop again, while the
                // return below leaves execute with the 200 body or null.
                http.newCall(req).execute().use { resp ->
                    if (resp.code in 300..399) {
                        val loc = resp.header("Location") ?: return null
                        current = resolveRedirect(current, loc) ?: return null
                        hop++
                        return@use null // 继续下一跳
                    }
                    return if (resp.code == 200) resp.body?.bytes() else null
                }
            }
            null // 跳转过多
        } catch (e: IOException) {
            Log.w("LanguagePackage", "http ${e.javaClass.simpleName} ${e.message}")
            null
        }
    }

    /** 解析 Location：绝对 https（跨域也放行，最终地址仍须过 https 校验）或站内绝对路径（/xxx）。 */
    private fun resolveRedirect(current: String, location: String): String? {
        val abs = when {
            location.startsWith("https://", ignoreCase = true) -> location
            // A host-relative path is joined to the current origin; "//host" is refused because it
            // would change host without a scheme.
            location.startsWith("/") && !location.startsWith("//") -> originOf(current) + location
            else -> return null
        }
        return (LanguagePackage.validateHttpsUrl(abs) as? LanguagePackageResult.Ok)?.value
    }

    /** "https://host[:port]/path" → "https://host[:port]"。 */
    private fun originOf(url: String): String {
        val scheme = url.indexOf("://")
        if (scheme <= 0) return url.substringBefore('?')
        val slash = url.indexOf('/', scheme + 3)
        return if (slash < 0) url.substringBefore('?') else url.substring(0, slash)
    }
}
