package org.vd.base.lib

/** The display text for [value], looked up by [key] when given, else by the text itself. */
fun language(value: String, key: String = ""): String = AppLanguage.getLanguage(key, value)

/** Translates [template], then formats it with [args] in the current language. */
fun languageFormat(template: String, vararg args: Any?): String = template.languageFormat(*args)
