/*
 * Sets the Chinese, English and Persian text warning that VIP is about to expire and should be
 * renewed.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object VipAboutToExpire: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("VIP即将到期，请及时续费").en("VIP is about to expire, please renew in time").fa("VIP به‌زودی منقضی می‌شود، لطفاً به‌موقع تمدید کنید")
        }
    }
}
