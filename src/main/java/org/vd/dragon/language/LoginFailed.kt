/*
 * Sets Chinese, English and Persian text reporting that a login failed.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val LoginFailed: (LanguageKey) -> Unit = {
    it.zh("登录失败").en("Login failed").fa("ورود ناموفق بود")
}
