/*
 * Every call returns a new liveData builder whose request runs once it is observed and then emits
 * a success flag with the failure, if any. session() first logs the device in as a guest when no
 * user is logged in, then loads the user info into UserConfig and userInfoLiveData. Login,
 * register and guest login all store their result through UserConfig.login.
 */
package org.vd.dragon.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.aldavio.net.bean.ResponseFailed
import java.security.MessageDigest
import java.util.UUID
import org.vd.dragon.config.AppConfig
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.BaseResponse
import org.vd.dragon.data.UserInfo
import org.vd.dragon.repository.API
import org.vd.dragon.repository.RemoteRepository

/**
 * The session: without one the device logs in as a guest, so the app always has a user.
 */
class UserViewModel : ViewModel() {

    /**
     * Typed as read-only LiveData; session() casts it back to post into it.
     */
    val userInfoLiveData: LiveData<UserInfo> = MutableLiveData()

    /** Makes sure there is a session, then loads the user. */
    fun init(): LiveData<Pair<Boolean, ResponseFailed?>> = liveData { emit(session()) }

    fun refreshUserInfo(): LiveData<Pair<Boolean, ResponseFailed?>> = init()

    fun userLogin(account: String, pwd: String): LiveData<Pair<Boolean, ResponseFailed?>> = liveData {
        var failed: ResponseFailed? = null
        RemoteRepository.callAPI { userLogin(account, pwd, "") }
            .onSuccess { UserConfig.login(it) }
            .onFailed { failed = it }
        emit((failed == null) to failed)
    }

    /** A new account is logged in at once. */
    fun register(account: String, pwd: String, email: String, invite: String): LiveData<Pair<Boolean, ResponseFailed?>> = liveData {
        var failed: ResponseFailed? = null
        RemoteRepository.callAPI { register(account, pwd, email, invite) }
            .onSuccess { UserConfig.login(it) }
            .onFailed { failed = it }
        emit((failed == null) to failed)
    }

    fun sendEmailVerify(email: String) = result { sendEmailVerify(email) }

    fun forget(email: String, pwd: String, code: String) = result { forget(email, pwd, code) }

    fun changePassword(old: String, new: String) = result { changePassword(old, new) }

    /**
     * Used for calls whose string payload goes unused: only whether a failure came back decides
     * the result.
     */
    private fun result(call: suspend API.() -> BaseResponse<String>): LiveData<Pair<Boolean, ResponseFailed?>> = liveData {
        var failed: ResponseFailed? = null
        RemoteRepository.callAPI(call).onFailed { failed = it }
        emit((failed == null) to failed)
    }

    fun exitLogin(): LiveData<Boolean> = liveData {
        UserConfig.logout()
        emit(true)
    }

    private suspend fun session(): Pair<Boolean, ResponseFailed?> {
        if (!UserConfig.isLogin()) {
            val random = UUID.randomUUID().toString()
            var failed: ResponseFailed? = null
            // The random UUID makes each guest login differ; the signature is the SHA-256 of the
            // device ID followed by that UUID.
            RemoteRepository.callAPI { deviceLogin(AppConfig.deviceId, random, sign(AppConfig.deviceId + random)) }
                .onSuccess { UserConfig.login(it) }
                .onFailed { failed = it }
            if (failed != null) return false to failed
        }
        var result: Pair<Boolean, ResponseFailed?> = true to null
        // Also runs when a session already existed; a user info failure makes the result false
        // even after a successful guest login.
        RemoteRepository.callAPI { userInfo(UserConfig.token()) }
            .onSuccess {
                UserConfig.userInfo = it
                (userInfoLiveData as MutableLiveData).postValue(it)
            }
            .onFailed { result = false to it }
        return result
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the 32-byte hash gives 64 characters;
     * a byte of -1 is written as ff, because %x formats a negative Byte as its unsigned value.
     */
    private fun sign(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
