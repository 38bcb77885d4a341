/*
 * Sets Chinese, English and Persian prompt text asking for an email address.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val EnterEmail: (LanguageKey) -> Unit = {
    it.zh("请输入邮箱").en("enter your email").fa("لطفا ایمیل خود را وارد کنید")
}
