/*
 * Builds the language list for a picker and applies the user's choice. getLanguageMode maps
 * AppLanguage.supportedLocales() to LanguageBean rows, marks the one equal to
 * AppConfig.currentLang(), and posts the result to languageMode. refreshRemote posts the list once
 * right away, then again on the IO dispatcher after LanguagePackageRuntime.update. setCurrentLang
 * saves and applies the tag, reposts the list so the selection moves, then posts the tag on
 * languageChange.
 */
package org.vd.dragon.mine

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import org.vd.base.lib.AppLanguage
import org.vd.base.lib.language
import org.vd.dragon.config.AppConfig
import org.vd.dragon.data.LanguageBean
import org.vd.dragon.language.LanguagePackageRuntime

class LanguageViewModel : ViewModel() {

    val languageChange = MutableLiveData<String>()
    val languageMode = MutableLiveData<List<LanguageBean>>()

    fun getLanguageMode() {
        val current = AppConfig.currentLang()
        // postValue rather than setValue, because refreshRemote calls this from an IO coroutine.
        languageMode.postValue(
            AppLanguage.supportedLocales().map { locale ->
                LanguageBean(
                    cover = 0,
                    lang = locale,
                    name = localeTitle(locale),
                    isSelect = current == locale
                )
            }
        )
    }

    fun refreshRemote(context: Context) {
        getLanguageMode()
        viewModelScope.launch(Dispatchers.IO) {
            LanguagePackageRuntime.update(context.applicationContext)
            getLanguageMode()
        }
    }

    fun setCurrentLang(data: LanguageBean) {
        AppConfig.setAppLang(data.lang)
        AppLanguage.updateLang(data.lang)
        getLanguageMode()
        languageChange.postValue(data.lang)
    }

    // Prefers a translated name, then the locale's own display name, then the tag itself.
    private fun localeTitle(locale: String): String {
        val fallback = when (locale) {
            "zh-CN" -> "Simplified Chinese"
            "en-US" -> "English"
            "fa-IR" -> "bosiyu"
            else -> null
        }
        if (fallback != null) {
            // A result equal to the fallback counts as untranslated and falls through. For
            // example, "en-US" with no translation returns "English", so the locale's own display
            // name is used instead.
            val local = language(fallback, fallback)
            if (local.isNotBlank() && local != fallback) return local
        }
        val javaLocale = Locale.forLanguageTag(locale)
        // If the locale yields a blank display name, the raw tag is returned.
        return javaLocale.getDisplayName(javaLocale).ifBlank { locale }
    }
}
