/*
 * When invoked with a LanguageKey, sets the Chinese, English and Persian text for a popular-app
 * ranking heading.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object AppRanking: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("热门应用排行").en("Popular application ranking").fa("رتبه بندی برنامه های محبوب")
        }
    }
}
