package org.vd.dragon.language

/** 一份语言包文档。 */
internal data class LanguagePackageDocument(
    val packageVersion: String,
    val schemaVersion: Int,
    val defaultLocale: String,
    val supportedLocales: List<String>,
    /** key → locale → value。 */
    val translations: Map<String, Map<String, String>>,
    /** key → 来源信息。 */
    val sources: Map<String, String>,
)
