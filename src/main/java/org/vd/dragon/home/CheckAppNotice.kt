package org.vd.dragon.home

import androidx.lifecycle.LiveDataScope
import org.vd.dragon.data.Notice
import org.vd.dragon.repository.RemoteRepository

/**
 * Emits nothing on success without a new version, so observers see a value only for a new notice
 * or a failure.
 */
internal suspend fun LiveDataScope<Pair<Boolean, Notice?>>.checkAppNotice() {
    val data = RemoteRepository.callAPI {
        checkAppNotice()
    }
    data.onSuccess {
        if (it.hasNewVersion()) {
            emit(true to it)
        }
    }.onFailed {
        emit(false to null)
    }
}
