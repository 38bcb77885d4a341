/*
 * Sets the Chinese, English and Persian text that warns the membership is about to expire.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object MembershipAboutToExpire: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            // The zh string starts with a space, which is kept as written.
            zh(" 您的会员即将到期，请及时充值").en("Your membership is about to expire, please recharge in time!").fa("عضویت شما به‌زودی منقضی می‌شود، لطفاً به‌موقع شارژ کنید!")
        }
    }
}
