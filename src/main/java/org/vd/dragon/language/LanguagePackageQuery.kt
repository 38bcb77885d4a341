package org.vd.dragon.language

/** query 响应信封：业务码 200 且含 meta 时才视为有包。 */
internal data class LanguagePackageQuery(
    val code: Int,
    val msg: String,
    val defaultClient: String?,
    val meta: LanguagePackageMeta?,
)
