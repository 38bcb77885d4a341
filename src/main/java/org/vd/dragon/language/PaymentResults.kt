/*
 * Adds the payment results title to a language key in Chinese, English and Persian.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object PaymentResults: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("支付结果").en("Payment results").fa("نتیجه پرداخت")
        }
    }
}
