package org.vd.dragon.config

import com.aldavio.base.mmkv.IMMKVDelegate
import com.aldavio.base.mmkv.MMKVDelegate
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicBoolean
import org.vd.dragon.data.LoginInfo
import org.vd.dragon.data.UserInfo

/**
 * The session: a guest login counts as logged in; a guest or a user without a plan is free.
 */
object UserConfig : IMMKVDelegate() {
    private val gson = Gson()

    private var authData: String by MMKVDelegate(String::class, "")
    private var userToken: String by MMKVDelegate(String::class, "")
    private var userInfoJson: String by MMKVDelegate(String::class, "")

    /** Set after a payment opens in the browser: user info is then stale. */
    val needRefreshUserInfo = AtomicBoolean(false)

    /**
     * Stored as JSON text. An empty or unreadable value reads as null.
     */
    var userInfo: UserInfo?
        get() = runCatching { gson.fromJson(userInfoJson, UserInfo::class.java) }.getOrNull()
        set(value) {
            userInfoJson = if (value == null) "" else gson.toJson(value)
        }

    fun auth(): String = authData

    fun token(): String = userToken

    /**
     * Only authData decides the login; the token is not checked.
     */
    fun isLogin(): Boolean = authData.isNotEmpty()

    /** A guest session (tourist == 1) is a login too, but not an account. */
    fun isGuest(): Boolean = userInfo?.tourist != 0

    /**
     * Without user info or a group name, the user counts as free.
     */
    fun isFreeUser(): Boolean = (userInfo?.group_name ?: "free") == "free"

    fun login(info: LoginInfo) {
        authData = info.auth_data
        userToken = info.token
    }

    /**
     * Clears all three stored values; needRefreshUserInfo is left as it is.
     */
    fun logout() {
        authData = ""
        userToken = ""
        userInfo = null
    }
}
