/*
 * Emits true with the Android record from the remote update check, or false with null on failure.
 */
package org.vd.dragon.home

import androidx.lifecycle.LiveDataScope
import org.vd.dragon.data.Android
import org.vd.dragon.repository.RemoteRepository

internal suspend fun LiveDataScope<Pair<Boolean, Android?>>.checkAppUpdate() {
    val data = RemoteRepository.callAPI {
        checkAppUpdate()
    }
    data.onSuccess {
        // Nothing is emitted when there is no newer version or the download URL is blank.
        if (it.android.hasNewVersion() && !it.android.download_url.isBlank()) {
            emit(true to it.android)
        }
    }.onFailed {
        emit(false to null)
    }
}
