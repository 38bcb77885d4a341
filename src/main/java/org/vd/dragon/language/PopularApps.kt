/*
 * Sets the popular-apps heading in Chinese, English and Persian on the given LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object PopularApps: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("热门应用").en("Popular apps").fa("برنامه های محبوب")
        }
    }
}
