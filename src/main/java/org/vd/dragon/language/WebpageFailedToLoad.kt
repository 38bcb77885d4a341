/*
 * Sets the Chinese, English and Persian text for a failed webpage-load message on the given
 * LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

object WebpageFailedToLoad: (LanguageKey) -> Unit {
    override fun invoke(it: LanguageKey) {
        it.apply {
            // The fa call continues on the next line and is chained onto the result of en.
            zh("网页加载失败，请连接VPN再检查网络连接").en("The webpage failed to load. Please connect to VPN and check the network connection again.")
                .fa("صفحه وب بارگیری نشد لطفاً به VPN متصل شوید و اتصال شبکه را دوباره بررسی کنید.")
        }
    }
}
