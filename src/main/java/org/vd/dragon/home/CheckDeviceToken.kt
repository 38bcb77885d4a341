/*
 * Requests a device token for the configured device ID and emits true with the token, or false
 * with null on failure.
 */
package org.vd.dragon.home

import androidx.lifecycle.LiveDataScope
import org.vd.dragon.config.AppConfig
import org.vd.dragon.repository.RemoteRepository

internal suspend fun LiveDataScope<Pair<Boolean, String?>>.checkDeviceToken() {
    // Millisecond epoch time, sent as a string with each request.
    val timeStamp = System.currentTimeMillis().toString()
    val data = RemoteRepository.callAPI {
        deviceToken(
            AppConfig.deviceId,
            "android",
            "",
            "1.4.1",
            timeStamp
        )
    }
    data.onSuccess {
        emit(true to it.token)
    }.onFailed {
        emit(false to null)
    }
}
