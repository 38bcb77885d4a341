package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Supplies the zh, en and fa strings for one LanguageKey when invoked.
 */
object Ok: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            // The three languages are set in order through one chained call.
            zh("我知道了").en("OK").fa("خوب")
        }
    }
}
