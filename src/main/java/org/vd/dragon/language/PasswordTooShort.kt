/*
 * Sets Chinese, English and Persian text stating the 8-character password minimum; nothing here
 * checks length.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val PasswordTooShort: (LanguageKey) -> Unit = {
    it.zh("密码长度不能小于8位").en("The password length cannot be less than 8 characters").fa("طول رمز عبور نباید کمتر از 8 کاراکتر باشد")
}
