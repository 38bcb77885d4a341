/*
 * Keeps a global translation table in which each entry key maps locale tags to text. A reverse
 * index maps every translated text back to its row, so callers can look up either by key or by the
 * source string itself. Rows are added through language() inside init(), or merged in bulk by
 * applyPackage(). Both end by rebuilding the index, so rows added through language() outside
 * init() cannot be found by text until the next rebuild. A lookup tries the current locale, then a
 * locale with the same primary subtag, then the default, and finally returns the input text.
 */
package org.vd.base.lib

import android.content.res.Resources

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** 多语言翻译表及当前语言的全局管理。 */
object AppLanguage {
    /**
     * When true, getLanguage throws Resources.NotFoundException for an unknown text or key instead
     * of returning the input.
     */
    private val checkConfig = AtomicBoolean(false)
    /**
     * Empty means no language has been chosen yet, so currentLocale() falls back to the default.
     */
    private val currentLang = AtomicReference("")
    private val defaultLocale = AtomicReference("zh-CN")
    private val supportedLocalesRef = AtomicReference<List<String>>(listOf("zh-CN", "en-US", "fa-IR"))

    fun setCheck(check: Boolean) {
        checkConfig.set(check)
    }

    /**
     * Stores the resolved form: with the built-in list, "fr-FR" matches nothing and becomes the
     * default "zh-CN".
     */
    fun updateLang(lang: String) {
        currentLang.set(resolveLocale(lang))
    }

    fun currentLocale(): String {
        val c = currentLang.get()
        return c.ifEmpty { defaultLocale() }
    }

    fun defaultLocale(): String = defaultLocale.get()

    fun supportedLocales(): List<String> = supportedLocalesRef.get()

    /** 将任意语言标识解析为受支持的 locale。 */
    fun resolveLocale(preferred: String): String {
        val supported = supportedLocales()
        // With an empty supported list, any non-blank tag passes through unchanged and a blank tag
        // becomes "en-US".
        if (supported.isEmpty()) return preferred.ifBlank { "en-US" }
        if (preferred.isNotBlank() && supported.contains(preferred)) return preferred
        // "EN-GB" gives primary "en", which picks the first supported tag whose subtag matches
        // ignoring case, here "en-US".
        val primary = preferred.substringBefore('-').lowercase()
        if (primary.isNotBlank()) {
            supported.firstOrNull { it.substringBefore('-').equals(primary, ignoreCase = true) }?.let {
                return it
            }
        }
        val d = defaultLocale()
        if (supported.contains(d)) return d
        // Reached when the default is not in the list, for example after applyPackage replaced the
        // locales; the list is known to be non-empty here.
        return supported.first()
    }

    /**
     * Maps an entry key to a row of locale tag to text; indexMapper holds the same row objects by
     * reference.
     */
    private val languages = LinkedHashMap<String, MutableMap<String, String>>()
    /**
     * If two keys share a text, the key that comes later in insertion order wins.
     */
    private val indexMapper = LinkedHashMap<String, Pair<String, MutableMap<String, String>>>()

    /** 执行配置块后重建原文索引。 */
    fun init(block: AppLanguage.() -> Unit) {
        block(this)
        rebuildIndex()
    }

    /** 合并外部翻译表，并可覆盖支持的语言列表与默认语言。 */
    fun applyPackage(
        translations: Map<String, Map<String, String>>,
        defaultLoc: String,
        locales: List<String>,
    ) {
        for ((key, row) in translations) {
            // Whole rows are replaced per key rather than merged locale by locale, and keys absent
            // from translations keep their rows.
            languages[key] = row.toMutableMap()
        }
        if (locales.isNotEmpty()) {
            supportedLocalesRef.set(locales.toList())
        }
        if (defaultLoc.isNotBlank()) {
            defaultLocale.set(defaultLoc)
        }
        rebuildIndex()
        // Re-resolves an already chosen language against the possibly new list; an unset language
        // stays unset.
        val cur = currentLang.get()
        if (cur.isNotBlank()) {
            currentLang.set(resolveLocale(cur))
        }
    }

    private fun rebuildIndex() {
        // Clearing first removes texts that belonged to replaced rows.
        indexMapper.clear()
        for ((key, values) in languages) {
            for (value in values.values) {
                indexMapper[value] = key to values
            }
        }
    }

    /**
     * 注册 [key] 对应的各语言文案，返回 [key]。
     */
    fun language(key: String, block: LanguageKey.() -> Unit): String {
        val data = LanguageKey(key)
        block(data)
        data.writeTo(languages)
        // Does not rebuild the index, so lookup by text sees this row only after init() or
        // applyPackage().
        return key
    }

    /**
     * 根据 [key] 或原文 [value] 查找展示文案。
     */
    fun getLanguage(key: String = "", value: String): String {
        // Without a key, the value is treated as text in some language and its row is found
        // through the reverse index.
        if (key.isEmpty()) {
            if (checkConfig.get() && !indexMapper.containsKey(value)) {
                throw Resources.NotFoundException("not found $value config")
            }
            val row = indexMapper[value] ?: return value
            return lookup(row.second) ?: value
        }
        val row = languages[key]
        // A missing or empty row for the key falls back to lookup by text, unless checking is on.
        if (row.isNullOrEmpty()) {
            if (checkConfig.get()) {
                throw Resources.NotFoundException("not found $key config")
            }
            val indexed = indexMapper[value] ?: return value
            return lookup(indexed.second) ?: value
        }
        return lookup(row) ?: value
    }

    private fun lookup(row: Map<String, String>): String? {
        val cur = currentLocale()
        // Empty strings count as missing at every step.
        row[cur]?.takeIf { it.isNotEmpty() }?.let { return it }

        // With current locale "en-GB" and a row holding only "en-US", the match comes through
        // "en"; if several entries match, the first in the row's iteration order wins.
        val primary = cur.substringBefore('-')
        if (primary.isNotBlank()) {
            row.entries.firstOrNull { it.key.substringBefore('-').equals(primary, ignoreCase = true) && it.value.isNotEmpty() }
                ?.let { return it.value }
        }

        val def = defaultLocale()
        row[def]?.takeIf { it.isNotEmpty() }?.let { return it }

        return null
    }

    /** 按**当前界面语言**格式化译文模板。 */
    fun format(template: String, args: Array<out Any?>): String {
        // With no args the template is returned as is, so its '%' sequences are never processed.
        if (args.isEmpty()) return template
        return try {
            val loc = Locale.forLanguageTag(currentLocale())
            String.format(loc, template, *args)
        } catch (_: Exception) {
            template
        }
    }
}

/**
 * An empty key means lookup by the receiver's own text.
 */
fun String.language(key: String = ""): String = AppLanguage.getLanguage(key, this)

/**
 * Translates first and then formats in the current locale, so a "%d" template with arg 3 gives its
 * translated text with "3" filled in.
 */
fun String.languageFormat(vararg args: Any?): String =
    AppLanguage.format(this.language(), args)
