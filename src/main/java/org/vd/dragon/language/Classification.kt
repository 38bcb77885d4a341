/*
 * Sets the app-classification label in Chinese, English and Persian on the given LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object Classification: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("应用分类").en("App Classification").fa("طبقه بندی برنامه")
        }
    }
}
