/*
 * Sets the Chinese, English and Persian text for a get-VIP-membership prompt on the given
 * LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object GetVipMembership: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            zh("获得VIP会员").en("Get VIP Membership").fa("عضویت VIP را دریافت کنید")
        }
    }
}
