/*
 * Sets the acknowledge-button text in Chinese, English and Persian on the given LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object Ok: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("我知道了").en("OK").fa("خوب")
        }
    }
}
