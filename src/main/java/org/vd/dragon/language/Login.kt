/*
 * Sets Chinese, English and Persian text for the login label.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val Login: (LanguageKey) -> Unit = {
    it.zh("登录").en("Login").fa("وارد شدن")
}
