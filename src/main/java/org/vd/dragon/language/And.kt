/*
 * Sets Chinese, English and Persian text for the word "and" on a LanguageKey.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val And: (LanguageKey) -> Unit = {
    it.zh("和").en("and").fa("و")
}
