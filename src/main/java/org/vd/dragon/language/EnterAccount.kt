/*
 * Sets Chinese, English and Persian prompt text asking for an account name.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val EnterAccount: (LanguageKey) -> Unit = {
    it.zh("请输入用户名").en("enter account").fa("لطفا نام کاربری را وارد کنید")
}
