package org.vd.dragon.language

/** query 返回的包元信息。 */
internal data class LanguagePackageMeta(
    val client: String,
    val version: String,
    val schemaVersion: Int,
    val url: String,
    val defaultLocale: String,
    val supportedLocales: List<String>,
)
