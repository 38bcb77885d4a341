package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

/**
 * Sets Chinese, English and Persian text for the user agreement label.
 */
internal val UserAgreement: (LanguageKey) -> Unit = {
    it.zh("用户协议").en("User Agreement").fa("توافق کاربر")
}
