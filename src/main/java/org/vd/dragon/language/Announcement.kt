/*
 * Sets the announcement label's Chinese, English and Persian text on the given LanguageKey through
 * chained calls.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object Announcement: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("公告").en("Announcement").fa("اعلامیه")
        }
    }
}
