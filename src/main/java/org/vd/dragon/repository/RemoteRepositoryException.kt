package org.vd.dragon.repository

import java.util.concurrent.CopyOnWriteArraySet
import retrofit2.HttpException
import sim.v.core.libs.ILogger
import sim.v.core.libs.createLog

/**
 * Carries failed calls to whoever listens, e.g. the screen that logs out on an expired login.
 */
object RemoteRepositoryException {
    /** The code (business or HTTP) that means the login is no longer valid. */
    const val LOGIN_EXPIRED = 401

    /**
     * A listener may remove itself during emit without breaking the loop; removal needs the same
     * lambda instance.
     */
    private val listeners = CopyOnWriteArraySet<(code: Int, msg: String?) -> Unit>()

    fun addListener(listener: (code: Int, msg: String?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (code: Int, msg: String?) -> Unit) {
        listeners.remove(listener)
    }

    fun emit(code: Int, msg: String?) {
        // Listeners run on the caller's thread.
        listeners.forEach { it(code, msg) }
    }

    /** An HTTP error is passed on with its status; other errors carry no code to act on. */
    fun emit(e: Throwable?) {
        // message() is the HTTP reason phrase, not the body.
        if (e is HttpException) emit(e.code(), e.message())
    }
}

internal fun remoteRepositoryLog(): ILogger = RemoteRepository.createLog()
