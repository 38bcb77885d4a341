/*
 * Sets Chinese, English and Persian text for the phrase "read and agree".
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val ReadAndAgree: (LanguageKey) -> Unit = {
    it.zh("阅读并同意").en("Read and agree").fa("بخوانید و موافقت کنید")
}
