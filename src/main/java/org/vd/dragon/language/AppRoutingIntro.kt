/*
 * Sets the Chinese, English and Persian intro text for per-app routing on the given LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object AppRoutingIntro: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            // The en and fa calls continue on the next line and carry shorter wording than the zh
            // text.
            zh("你可以自定义每个应用的网络路径。选择哪些应用走 VPN，哪些应用直连，在隐私、安全与本地访问之间取得更好的平衡。")
                .en("Choose which apps use VPN and which connect directly, balancing privacy, safety, and local access.").fa("مشخص کنید کدام برنامه‌ها از VPN استفاده کنند و کدام مستقیم وصل شوند.")
        }
    }
}
