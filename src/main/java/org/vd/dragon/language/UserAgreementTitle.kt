package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Same English and Persian as UserAgreement; only the Chinese adds 《》 title brackets.
 */
internal val UserAgreementTitle: (LanguageKey) -> Unit = {
    it.zh("《用户协议》").en("User Agreement").fa("توافق کاربر")
}
