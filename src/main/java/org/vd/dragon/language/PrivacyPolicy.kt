/*
 * Sets Chinese, English and Persian text for the privacy policy label.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val PrivacyPolicy: (LanguageKey) -> Unit = {
    it.zh("隐私政策").en("Privacy Policy").fa("سیاست حفظ حریم خصوصی")
}
