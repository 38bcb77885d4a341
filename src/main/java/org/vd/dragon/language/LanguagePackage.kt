/*
 * Parses and checks the language package files that the server describes, using Gson for the JSON.
 * parseQuery reads the server's answer about which package to fetch. resolveDownloadUrl then turns
 * its url into an https address to download from. parseDocument reads the downloaded translations,
 * and validate compares them with the query's meta and checks that every locale keeps the default
 * locale's format placeholders. All of these return LanguagePackageResult.Err with a short reason
 * on the first problem found; nothing throws.
 */
package org.vd.dragon.language

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.LinkedHashMap
import java.util.Locale
import java.util.regex.Pattern

internal object LanguagePackage {
    const val CLIENT = "android"
    const val QUERY_PATH = "/miniapi/passport/comm/getClientLanguagePackage"
    const val DIR_NAME = "language"
    const val ACTIVE_VERSION_FILE = "active_version"
    const val ASSET_PATH = "language/translations.json"
    /**
     * Highest schema_version that validate accepts when no other limit is passed.
     */
    const val SUPPORTED_SCHEMA_VERSION = 2

    /**
     * Matches printf-style specifiers such as %s, %1$d or %.2f: an optional argument index, flags,
     * width, precision, then a conversion letter.
     */
    private val PLACEHOLDER_PATTERN: Pattern = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z]")

    /**
     * Removes one leading byte order mark so the JSON parser does not reject text saved with one.
     */
    fun stripBom(text: String): String =
        if (text.isNotEmpty() && text[0] == '\uFEFF') text.substring(1) else text

    /**
     * A non-200 code is still Ok but carries null defaultClient and meta, so callers must check
     * code before using meta.
     */
    fun parseQuery(json: String): LanguagePackageResult<LanguagePackageQuery> {
        val root = parseObject(json) ?: return LanguagePackageResult.Err("query is not a json object")

        val code = root.int("code") ?: return LanguagePackageResult.Err("missing query code")
        val msg = root.string("msg") ?: ""

        if (code != 200) {
            return LanguagePackageResult.Ok(LanguagePackageQuery(code, msg, null, null))
        }

        val data = root.obj("data") ?: return LanguagePackageResult.Err("missing query data")

        val pkg = data.obj("package") ?: return LanguagePackageResult.Err("missing package field")

        // Blank strings count as missing, so each required field fails with its own named error.
        val client = pkg.string("client")?.takeIf { it.isNotBlank() }
            ?: return LanguagePackageResult.Err("missing package.client")
        val version = pkg.string("version")?.takeIf { it.isNotBlank() }
            ?: return LanguagePackageResult.Err("missing package.version")
        val schemaVersion = pkg.int("schema_version")
            ?: return LanguagePackageResult.Err("missing package.schema_version")
        val url = pkg.string("url")?.takeIf { it.isNotBlank() }
            ?: return LanguagePackageResult.Err("missing package.url")
        val defaultLocale = pkg.string("default_locale")?.takeIf { it.isNotBlank() }
            ?: return LanguagePackageResult.Err("missing package.default_locale")
        // stringList returns null when any element is blank or not a primitive, so such a list is
        // reported as missing rather than malformed.
        val supportedLocales = pkg.stringList("supported_locales")
            ?: return LanguagePackageResult.Err("missing package.supported_locales")
        if (supportedLocales.isEmpty()) {
            return LanguagePackageResult.Err("empty package.supported_locales")
        }

        return LanguagePackageResult.Ok(
            LanguagePackageQuery(
                code = code,
                msg = msg,
                defaultClient = data.string("default_client"),
                meta = LanguagePackageMeta(
                    client = client,
                    version = version,
                    schemaVersion = schemaVersion,
                    url = url,
                    defaultLocale = defaultLocale,
                    supportedLocales = supportedLocales,
                ),
            ),
        )
    }

    /**
     * Keys keep file order because both maps are LinkedHashMaps. Locale fields not named in
     * supported_locales are ignored.
     */
    fun parseDocument(json: String): LanguagePackageResult<LanguagePackageDocument> {
        val root = parseObject(json) ?: return LanguagePackageResult.Err("package is not a json object")

        val packageVersion = root.string("package_version")?.takeIf { it.isNotBlank() }
            ?: return LanguagePackageResult.Err("missing package_version")
        val schemaVersion = root.int("schema_version")
            ?: return LanguagePackageResult.Err("missing schema_version")
        val defaultLocale = root.string("default_locale")?.takeIf { it.isNotBlank() }
            ?: return LanguagePackageResult.Err("missing default_locale")
        val supportedLocales = root.stringList("supported_locales")
            ?: return LanguagePackageResult.Err("missing supported_locales")

        val translationsArray = root.array("translations")
            ?: return LanguagePackageResult.Err("missing translations")

        if (translationsArray.size() == 0) {
            return LanguagePackageResult.Err("empty translations")
        }

        val translations = LinkedHashMap<String, Map<String, String>>()
        val keysSources = LinkedHashMap<String, String>()

        for (i in 0 until translationsArray.size()) {
            val el = translationsArray[i]
            // The elvis binds only to the else branch, so a non-object element returns the error
            // and an object passes through.
            val item = if (el.isJsonObject) el.asJsonObject else null
                ?: return LanguagePackageResult.Err("translation[$i] is not an object")

            val key = item.string("key")?.takeIf { it.isNotBlank() }
                ?: return LanguagePackageResult.Err("translation[$i] missing key")
            val source = item.string("source")?.takeIf { it.isNotBlank() }
                ?: return LanguagePackageResult.Err("translation[$i] missing source")

            // A repeated key fails the whole document instead of overwriting the earlier entry.
            if (translations.containsKey(key)) {
                return LanguagePackageResult.Err("duplicate key: $key")
            }

            val locales = LinkedHashMap<String, String>()
            // Each entry must have a non-empty value for every supported locale. One gap rejects
            // the package.
            for (loc in supportedLocales) {
                val v = item.string(loc)
                if (v.isNullOrEmpty()) {
                    return LanguagePackageResult.Err("key $key missing $loc")
                }
                locales[loc] = v
            }

            translations[key] = locales
            keysSources[key] = source
        }

        return LanguagePackageResult.Ok(
            LanguagePackageDocument(
                packageVersion = packageVersion,
                schemaVersion = schemaVersion,
                defaultLocale = defaultLocale,
                supportedLocales = supportedLocales,
                translations = translations,
                sources = keysSources,
            ),
        )
    }

    /**
     * The checks run in order and stop at the first failure. expected is normally the meta from
     * parseQuery, and leaving it null skips the four match checks.
     */
    fun validate(
        document: LanguagePackageDocument,
        expected: LanguagePackageMeta? = null,
        maxSchemaVersion: Int = SUPPORTED_SCHEMA_VERSION,
    ): LanguagePackageResult<LanguagePackageDocument> {
        if (document.schemaVersion > maxSchemaVersion) {
            return LanguagePackageResult.Err("unsupported schema_version ${document.schemaVersion}")
        }

        // The default locale must be in the list, because the placeholder check below reads each
        // key's default-locale value as its reference.
        if (document.defaultLocale !in document.supportedLocales) {
            return LanguagePackageResult.Err("default_locale not in supported_locales")
        }

        if (expected != null) {
            if (document.packageVersion != expected.version) {
                return LanguagePackageResult.Err("package_version mismatch")
            }
            if (document.schemaVersion != expected.schemaVersion) {
                return LanguagePackageResult.Err("schema_version mismatch")
            }
            if (document.defaultLocale != expected.defaultLocale) {
                return LanguagePackageResult.Err("default_locale mismatch")
            }
            if (!sameLocales(document.supportedLocales, expected.supportedLocales)) {
                return LanguagePackageResult.Err("supported_locales mismatch")
            }
        }

        // Placeholders are compared as ordered lists, so count and order must match. For example,
        // "%1$s has %2$d" against "%2$d for %1$s" fails. The default locale is also compared with
        // itself, which always passes.
        for ((key, localesMap) in document.translations) {
            val defaultValue = localesMap[document.defaultLocale]
                ?: return LanguagePackageResult.Err("key $key missing default locale")
            val defaultPlaceholders = placeholders(defaultValue)
            for ((locale, localeValue) in localesMap) {
                val p = placeholders(localeValue)
                if (p != defaultPlaceholders) {
                    return LanguagePackageResult.Err("placeholder mismatch key=$key locale=$locale")
                }
            }
        }

        return LanguagePackageResult.Ok(document)
    }

    /**
     * A root-relative path is appended to the https origin, so any path on origin is replaced.
     * Anything else must already be an absolute https URL.
     */
    fun resolveDownloadUrl(origin: String, packageUrl: String): LanguagePackageResult<String> {
        val trimmed = packageUrl.trim()
        return if (trimmed.startsWith("/")) {
            // A leading "//" would let the path name another host, so it is refused before the
            // origin is used.
            if (trimmed.startsWith("//")) {
                return LanguagePackageResult.Err("protocol-relative url is not allowed")
            }
            val base = httpsOrigin(origin) ?: return LanguagePackageResult.Err("origin must be https")
            LanguagePackageResult.Ok("$base$trimmed")
        } else {
            validateHttpsUrl(trimmed)
        }
    }

    /**
     * Returns the scheme and host, with any port, by cutting at the first '/' after "://", or at
     * '?' if there is no '/'. Returns null for any non-https input.
     */
    fun httpsOrigin(raw: String): String? {
        val s = raw.trim()
        if (!s.startsWith("https://", ignoreCase = true)) {
            return null
        }
        val hostStart = s.indexOf("://") + 3
        val pathStart = s.indexOf('/', hostStart).let { if (it < 0) s.indexOf('?', hostStart) else it }
        val origin = if (pathStart < 0) s.trimEnd(*charArrayOf()) else s.substring(0, pathStart)
        return origin
    }

    /**
     * The known insecure schemes get their own message. Any other non-https text, including a bare
     * relative path, gets the second error.
     */
    fun validateHttpsUrl(url: String): LanguagePackageResult<String> {
        val u = url.trim()
        val lower = u.lowercase(Locale.ROOT)
        if (
            lower.startsWith("http://") ||
            lower.startsWith("file:") ||
            lower.startsWith("content:") ||
            lower.startsWith("data:") ||
            lower.startsWith("//")
        ) {
            return LanguagePackageResult.Err("insecure url scheme")
        }
        // The scheme check is case-insensitive, but the URL is returned with its original case,
        // only trimmed.
        return if (lower.startsWith("https://")) {
            LanguagePackageResult.Ok(u)
        } else {
            LanguagePackageResult.Err("url must be https or root-relative")
        }
    }

    /**
     * Compares versions numerically part by part; missing parts count as zero.
     * Returns negative when [left] < [right], zero when equal, positive otherwise.
     */
    fun compareVersion(left: String, right: String): Int {
        val leftParts = versionParts(left)
        val rightParts = versionParts(right)
        val n = maxOf(leftParts.size, rightParts.size)

        for (i in 0 until n) {
            val l = leftParts.getOrElse(i) { 0 }
            val r = rightParts.getOrElse(i) { 0 }
            if (l != r) {
                return l.compareTo(r)
            }
        }
        return 0
    }

    /**
     * Builds the stored file name from the package version, so each version lands in its own file.
     */
    fun fileName(version: String): String = "translations-$version.json"

    /**
     * Only the leading digits of each dot-separated part count, and a part without them becomes 0.
     * For example, "1.10.2-beta" gives [1, 10, 2] and "1.x" gives [1, 0].
     */
    private fun versionParts(version: String): List<Int> =
        version.split('.').map { part ->
            part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }

    /**
     * Compares as sets plus equal length, so the order of locales does not matter.
     */
    private fun sameLocales(left: List<String>, right: List<String>): Boolean =
        left.toSet() == right.toSet() && left.size == right.size

    private fun placeholders(text: String): List<String> {
        // Escaped "%%" is removed first so it is not taken as a specifier.
        val matcher = PLACEHOLDER_PATTERN.matcher(text.replace("%%", ""))
        val result = mutableListOf<String>()
        while (matcher.find()) {
            result.add(matcher.group())
        }
        return result
    }

    /**
     * Any parse failure, including malformed JSON, becomes null, which callers report as "not a
     * json object".
     */
    private fun parseObject(json: String): JsonObject? {
        return try {
            val el = JsonParser().parse(stripBom(json))
            if (el.isJsonObject) el.asJsonObject else null
        } catch (_: Throwable) {
            null
        }
    }

    private fun JsonObject.string(name: String): String? {
        val el = get(name) ?: return null
        if (el.isJsonNull) return null
        // Numbers and booleans come back as their text form. Objects and arrays give null.
        return if (el.isJsonPrimitive) el.asString else null
    }

    private fun JsonObject.int(name: String): Int? {
        val el = get(name) ?: return null
        if (!el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        // Accepts a JSON number or a numeric string such as "2". Other text gives null.
        return if (p.isNumber) p.asInt else p.asString.toIntOrNull()
    }

    private fun JsonObject.obj(name: String): JsonObject? {
        val el = get(name) ?: return null
        return if (el.isJsonObject) el.asJsonObject else null
    }

    private fun JsonObject.array(name: String): JsonArray? {
        val el = get(name) ?: return null
        return if (el.isJsonArray) el.asJsonArray else null
    }

    private fun JsonObject.stringList(name: String): List<String>? {
        val arr = array(name) ?: return null
        val out = ArrayList<String>(arr.size())
        for (i in 0 until arr.size()) {
            val el = arr[i]
            if (!el.isJsonPrimitive) return null
            val s = el.asString
            if (s.isBlank()) return null
            out.add(s)
        }
        return out
    }
}
