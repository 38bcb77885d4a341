package org.vd.dragon.config

import com.aldavio.base.mmkv.IMMKVDelegate
import com.aldavio.base.mmkv.MMKVDelegate
import java.util.Locale
import org.vd.base.lib.AppLanguage

object AppConfig : IMMKVDelegate() {

    /**
     * Persisted, and empty until something sets it.
     */
    var deviceId: String by MMKVDelegate(String::class, "")

    /** Issued by checkClientInfo and sent as the deviceToken header. */
    var deviceToken: String by MMKVDelegate(String::class, "")

    /** Read once before the network starts, which opens this store early. */
    var ip: String by MMKVDelegate(String::class, "")

    /**
     * Empty means follow the system locale.
     */
    private var chosenLang: String by MMKVDelegate(String::class, "")

    /** The chosen language, else the system's, as a supported locale. */
    fun currentLang(): String = AppLanguage.resolveLocale(chosenLang.ifEmpty { Locale.getDefault().toLanguageTag() })

    /**
     * Stored as given and resolved on read by currentLang. Passing an empty value returns to the
     * system language.
     */
    fun setAppLang(lang: String) {
        chosenLang = lang
    }
}
