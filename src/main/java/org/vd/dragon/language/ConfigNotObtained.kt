/*
 * Sets Chinese, English and Persian text saying the configuration was not obtained.
 */
package org.vd.dragon.language

import org.vd.base.lib.LanguageKey

internal val ConfigNotObtained: (LanguageKey) -> Unit = {
    it.zh("未获取到配置").en("configuration not obtained").fa("پیکربندی به دست نیامده است")
}
