package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Supplies the zh, en and fa strings for one LanguageKey when invoked.
 */
object UpgradePremium: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        // The fa text also begins with a space. Both concatenations form single constant strings.
        it.apply {
            // The en pieces join with a space, and the fa text keeps an embedded newline.
            zh("升级到VIP会员可以享受更多功能").en("Upgrade to VIP membership to enjoy " +
                    "more features").fa(" از\n" +
                    "ویژگی‌های بیشتر، به VIP ارتقا دهید")
        }
    }
}
