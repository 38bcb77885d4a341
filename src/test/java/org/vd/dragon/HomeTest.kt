/*
 * Robolectric tests that start the app with launchApp and drive the home screen by clicking
 * children of the tab bar, then wait on the main looper with idleUntil until the expected fragment
 * has a view. One test checks that the splash gives way to a three-page pager that opens on its
 * middle page and switches pages from the tab bar. The other checks that a guest session from the
 * API server reaches both the first tab's banner and the mine tab's user id.
 */
package org.vd.dragon

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.base.lib.language
import org.vd.dragon.app.AppFragment
import org.vd.dragon.config.AppConfig
import org.vd.dragon.config.UserConfig
import org.vd.dragon.databinding.FragmentHomeBinding
import org.vd.dragon.home.HomeFragment
import org.vd.dragon.home.navigation.Tab1Fragment
import org.vd.dragon.mine.FragmentMine
import org.vd.dragon.splash.SplashFragment

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /** The launcher shows the splash, then the home host with its three tabs and the tab bar. */
    @Test
    fun startShowsSplashThenHomeWithThreeTabs() {
        val activity = launchApp().get()
        assertNotNull(activity.find<SplashFragment>())
        // find only returns fragments whose view exists, so this waits until the home host is laid
        // out, not just added.
        idleUntil { activity.find<HomeFragment>() != null }
        val home = activity.find<HomeFragment>()!!
        val binding = FragmentHomeBinding.bind(home.requireView())
        assertEquals(3, binding.vp2.adapter!!.itemCount)
        // Index 1 is the middle of the three pages, so the pager opens on Tab1Fragment rather than
        // the leftmost page.
        assertEquals(1, binding.vp2.currentItem)
        idleUntil { activity.find<Tab1Fragment>() != null }

        // Tab bar children map to pager pages by index: child 0 selects page 0, which is
        // AppFragment, and child 2 selects page 2, which is FragmentMine.
        binding.nvl.getChildAt(0).performClick()
        idleUntil { activity.find<AppFragment>() != null }
        assertEquals(0, binding.vp2.currentItem)
        binding.nvl.getChildAt(2).performClick()
        idleUntil { activity.find<FragmentMine>() != null }
        assertEquals(2, binding.vp2.currentItem)
        assertEquals(null, activity.find<SplashFragment>())
    }

    /** Home gets a device token and a guest session from the server and shows the guest. */
    @Test
    fun homeStartsAGuestSession() {
        val activity = launchApp().get()
        idleUntil { UserConfig.userInfo != null && AppConfig.deviceToken.isNotEmpty() }
        val guest = UserConfig.userInfo!!
        // A tourist value of 1 marks the session as a guest, and the next line expects that guest
        // to count as logged in and as a free user.
        assertEquals(1, guest.tourist)
        assertTrue(UserConfig.isLogin() && UserConfig.isFreeUser())

        val tab1 = activity.find<Tab1Fragment>()!!
        idleUntil { tab1.requireView().findViewById<TextView>(R.id.tv_banner_text)!!.text == language("获得VIP会员") }
        val home = activity.find<HomeFragment>()!!
        FragmentHomeBinding.bind(home.requireView()).nvl.getChildAt(2).performClick()
        idleUntil { activity.find<FragmentMine>()?.view?.findViewById<TextView>(R.id.tv_user_id)?.text == "ID:${guest.user_id}" }
    }
}
