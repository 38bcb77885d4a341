/*
 * Holds the outcome of one package step.
 */
package org.vd.dragon.language

/**
 * 模块内部结果：Ok 携带值，Err 携带失败原因。
 */
internal sealed class LanguagePackageResult<out T> {
    data class Ok<T>(val value: T) : LanguagePackageResult<T>()
    /**
     * Typed on Nothing so one Err fits every LanguagePackageResult<T>.
     */
    data class Err(val reason: String) : LanguagePackageResult<Nothing>()
}
