/*
 * Sets Chinese, English and Persian text asking whether the password was forgotten.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val ForgotPassword: (LanguageKey) -> Unit = {
    it.zh("忘记密码？").en("forget the password?").fa("رمز عبور را فراموش کرده اید؟")
}
