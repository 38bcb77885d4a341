/*
 * Sets Chinese, English and Persian text reporting that opening something failed.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val OpenFailed: (LanguageKey) -> Unit = {
    it.zh("打开失败").en("Open failed").fa("باز نشد")
}
