package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Sets Chinese, English and Persian text for the sign-up-now prompt.
 */
internal val SignUpNow: (LanguageKey) -> Unit = {
    it.zh("立即注册").en("Sign up now").fa("ثبت نام کن")
}
