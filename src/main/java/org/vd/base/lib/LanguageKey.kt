package org.vd.base.lib

/**
 * One translation row: the text of [key] per locale, chained as zh(...).en(...).fa(...).
 */
class LanguageKey(private val key: String) {
    private val row = LinkedHashMap<String, String>()

    fun zh(text: String) = apply { row["zh-CN"] = text }

    fun en(text: String) = apply { row["en-US"] = text }

    fun fa(text: String) = apply { row["fa-IR"] = text }

    fun writeTo(languages: MutableMap<String, MutableMap<String, String>>) {
        // Replaces any earlier row for the same key; the row map itself is stored, not a copy.
        languages[key] = row
    }
}
