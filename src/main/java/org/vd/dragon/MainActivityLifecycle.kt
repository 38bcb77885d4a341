package org.vd.dragon

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.vd.base.MainActivity
import org.vd.dragon.repository.RemoteRepositoryException

/**
 * Listens for an expired login while the activity lives and has it log out and return home.
 */
class MainActivityLifecycle(private val activity: MainActivity) : DefaultLifecycleObserver {

    /**
     * Kept in one field so that removeListener gets the same instance addListener registered. A
     * fresh lambda would not match it.
     */
    private val listener: (Int, String?) -> Unit = { code, _ ->
        if (code == RemoteRepositoryException.LOGIN_EXPIRED) {
            // Posted to the UI thread, so the logout and return home run there whatever thread
            // reports the code.
            activity.runOnUiThread { activity.loginExpireToRefresh() }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        RemoteRepositoryException.addListener(listener)
    }

    /**
     * Removed on destroy, so the store no longer holds a listener that captures a dead activity.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        RemoteRepositoryException.removeListener(listener)
    }
}
