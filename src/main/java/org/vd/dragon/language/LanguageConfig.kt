package org.vd.dragon.language

import android.content.Context
import org.vd.base.lib.AppLanguage
import org.vd.dragon.config.AppConfig

object LanguageConfig {
    /**
     * These constants are plain keys whose strings are not defined in this file.
     */
    const val ABOUT_US_DESC = "ABOUT_US_DESC"
    const val INVITE_SUB_TITLE = "INVITE_SUB_TITLE"
    const val INVITE_TITLE = "INVITE_TITLE"
    const val INVITE_TITLE_1 = "INVITE_TITLE_1"
    const val PROXIES_BUY_MESSAGE = "PROXIES_BUY_MESSAGE"
    /**
     * The current language is passed to AppLanguage before LanguageConfigInit is registered, and the
     * package runtime is bootstrapped last with the context.
     */
    fun init(context: Context) {
        AppLanguage.updateLang(AppConfig.currentLang())
        AppLanguage.init(LanguageConfigInit)
        LanguagePackageRuntime.bootstrap(context)
    }
}
