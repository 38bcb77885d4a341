/*
 * Sets the "more" label in Chinese, English and Persian on the given LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object More: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("查看更多").en("More").fa("بیشتر ببین")
        }
    }
}
