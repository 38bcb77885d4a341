/*
 * Sets the Chinese, English and Persian text that prompts a swipe to the right.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object TrySwipingRight: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("向右滑动试试").en("Swiping right").fa("به سمت راست بکشید")
        }
    }
}
