package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Supplies the zh, en and fa strings for one LanguageKey when invoked.
 */
object LanguageConfigInit1159: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            // The en and fa values here are identical to those in LanguageConfigInit1160.
            zh("APP分流").en("App Routing").fa("مسیریابی برنامه")
        }
    }
}
