/*
 * Sets the browser label in Chinese, English and Persian on the given LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object Browser: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("浏览器").en("Browser").fa("مرورگر")
        }
    }
}
