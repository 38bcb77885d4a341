package org.vd.dragon.home

import androidx.lifecycle.LiveDataScope
import org.vd.dragon.data.Notice
import org.vd.dragon.repository.RemoteRepository

/**
 * Emits nothing on success without a notice, so observers see a value only for a notice or a
 * failure.
 */
internal suspend fun LiveDataScope<Pair<Boolean, Notice?>>.checkAppNotice() {
    val data = RemoteRepository.callAPI {
        checkAppNotice()
    }
    data.onSuccess {
        if (it.hasContent()) {
            emit(true to it)
        }
    }.onFailed {
        emit(false to null)
    }
}
