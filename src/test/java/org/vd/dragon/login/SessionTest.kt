/*
 * Checks that home's network callback rebuilds a missing session. Once launch has stored user info
 * and a node list, the test clears both and reports a network arriving to every registered
 * callback, then expects a guest session and a non-empty node list again.
 */
package org.vd.dragon.login

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.vd.dragon.config.UserConfig
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import sim.v.core.config.ProxyConfig

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /** Home's network callback: with no session and no node list, a network coming up makes a guest session. */
    @Test
    fun networkComingUpMakesTheSession() {
        val activity = launchApp().get()
        // Waiting for launch to finish its own setup keeps that setup from refilling the values
        // after they are cleared below.
        idleUntil { UserConfig.userInfo != null && ProxyConfig.getProxyList().isNotEmpty() }
        UserConfig.logout()
        ProxyConfig.saveProxyList("")
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric's shadow exposes the callbacks registered with ConnectivityManager, and each
        // one is told a network appeared.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idleUntil { UserConfig.userInfo != null && ProxyConfig.getProxyList().isNotEmpty() }
        // tourist 1 means the rebuilt session is a guest one.
        assertEquals(1, UserConfig.userInfo!!.tourist)
    }
}
