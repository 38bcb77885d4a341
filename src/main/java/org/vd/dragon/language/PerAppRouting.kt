package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Supplies the zh, en and fa strings for one LanguageKey when invoked.
 */
object PerAppRouting: (LanguageKey) -> Unit {
    /**
     * Editing en or fa here leaves AppRouting's copies unchanged.
     */
    override fun invoke(it: LanguageKey) {
        it.apply {
            // Only zh differs from AppRouting; en and fa repeat its text.
            zh("指定APP分流").en("App Routing").fa("مسیریابی برنامه")
        }
    }
}
