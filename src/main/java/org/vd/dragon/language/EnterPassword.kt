/*
 * Sets Chinese, English and Persian prompt text asking for a password.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val EnterPassword: (LanguageKey) -> Unit = {
    it.zh("请输入密码").en("enter password").fa("لطفا رمز عبور را وارد کنید")
}
