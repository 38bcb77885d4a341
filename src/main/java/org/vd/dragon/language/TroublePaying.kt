/*
 * Sets the Chinese, English and Persian text that asks whether payment is giving trouble.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object TroublePaying: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("支付遇到问题?").en("Having trouble paying?").fa("در پرداخت مشکل دارید؟")
        }
    }
}
