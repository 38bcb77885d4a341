/*
 * Same English and Persian as PrivacyPolicy; only the Chinese adds 《》 title brackets.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val PrivacyPolicyTitle: (LanguageKey) -> Unit = {
    it.zh("《隐私政策》").en("Privacy Policy").fa("سیاست حفظ حریم خصوصی")
}
