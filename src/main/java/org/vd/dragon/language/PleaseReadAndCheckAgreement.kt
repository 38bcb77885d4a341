/*
 * Sets Chinese, English and Persian text asking the user to read and tick the agreement.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val PleaseReadAndCheckAgreement: (LanguageKey) -> Unit = {
    it.zh("请阅读并勾选协议").en("Please read and check the agreement").fa("لطفا توافقنامه را بخوانید و بررسی کنید")
}
