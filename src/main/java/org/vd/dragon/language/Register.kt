/*
 * Sets Chinese, English and Persian text for the register label.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val Register: (LanguageKey) -> Unit = {
    it.zh("注册").en("Register").fa("ثبت نام")
}
