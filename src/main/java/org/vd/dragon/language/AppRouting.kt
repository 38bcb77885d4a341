package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Supplies the zh, en and fa strings for one LanguageKey when invoked.
 */
object AppRouting: (LanguageKey) -> Unit {
    /**
     * Editing en or fa here leaves PerAppRouting's copies unchanged.
     */
    override fun invoke(it: LanguageKey) {
        it.apply {
            // The en and fa values here are identical to those in PerAppRouting.
            zh("APP分流").en("App Routing").fa("مسیریابی برنامه")
        }
    }
}
