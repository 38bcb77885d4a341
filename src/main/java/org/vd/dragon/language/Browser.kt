package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Supplies the zh, en and fa strings for one LanguageKey when invoked.
 */
object Browser: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            // The three languages are set in order through one chained call.
            zh("浏览器").en("Browser").fa("مرورگر")
        }
    }
}
