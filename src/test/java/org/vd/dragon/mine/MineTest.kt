/*
 * Tests the mine tab and holds helpers other tests share: openMine taps the third tab-bar item and
 * waits for menu rows, tap finds a row by its translated title and clicks it, and destination
 * reads the nav controller's current screen. The first test logs in through UserViewModel without
 * the UI and visits every menu target in turn. The second checks that a guest only gets the login
 * prompt.
 */
package org.vd.dragon.mine

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.vd.base.MainActivity
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.config.UserConfig
import org.vd.dragon.databinding.FragmentAboutBinding
import org.vd.dragon.databinding.FragmentHomeBinding
import org.vd.dragon.databinding.FragmentMineBinding
import org.vd.dragon.dialog.MessageDialog
import org.vd.dragon.find
import org.vd.dragon.home.HomeFragment
import org.vd.dragon.idleUntil
import org.vd.dragon.language.LanguageConfig
import org.vd.dragon.launchApp
import org.vd.dragon.login.UserViewModel

/** Opens the mine tab from the tab bar and waits for its menu. */
internal fun openMine(activity: MainActivity): FragmentMineBinding {
    idleUntil { activity.find<HomeFragment>() != null }
    FragmentHomeBinding.bind(activity.find<HomeFragment>()!!.requireView()).nvl.getChildAt(2).performClick()
    // The menu fills asynchronously; waiting for a non-zero item count keeps tap from searching an
    // empty list.
    idleUntil { activity.find<FragmentMine>()?.let { FragmentMineBinding.bind(it.requireView()).rvMenus.adapter!!.itemCount > 0 } == true }
    return FragmentMineBinding.bind(activity.find<FragmentMine>()!!.requireView())
}

/** Taps the mine menu row titled [title] (a source text, shown through language()). */
internal fun FragmentMineBinding.tap(title: String) {
    val adapter = rvMenus.adapter as MineMenuAdapter<*>
    // Titles are matched after language(), so callers pass the source text; an unknown title gives
    // position -1, for which no row is ever found.
    val position = adapter.currentList.indexOfFirst { (it as MineMenu).name == language(title) }
    // RecyclerView binds only rows near the visible area, so the row is scrolled in before its
    // holder is looked up.
    rvMenus.scrollToPosition(position)
    idleUntil { rvMenus.findViewHolderForAdapterPosition(position) != null }
    rvMenus.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/**
 * Null while the nav controller has no current destination.
 */
internal fun destination(activity: MainActivity) =
    Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

@RunWith(RobolectricTestRunner::class)
class MineTest {
    /** A signed-in user sees id, plan and expiry; the menu reaches its screens, service, Telegram and about. */
    @Test
    fun mineTabShowsUserAndItsMenuReachesEachScreen() {
        val activity = launchApp().get()
        idleUntil { UserConfig.userInfo != null }
        val users = ViewModelProvider(activity)[UserViewModel::class.java]
        // The user info is refreshed only after the login reply arrives, because the second
        // observer is attached inside the first.
        users.userLogin("dragonuser", "dragon123").observeForever { users.refreshUserInfo().observeForever {} }
        idleUntil { UserConfig.userInfo?.tourist == 0 }
        val user = UserConfig.userInfo!!

        var mine = openMine(activity)
        // The user card fills in after the tab opens, so the id text is polled instead of read
        // once.
        idleUntil { mine.tvUserId.text == "ID:${user.user_id}" }
        assertEquals(user.plan_name, mine.tvUserLevel.text)
        assert(mine.tvUserExpire.text.startsWith(language("到期时间")))

        val nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
        mine.cardUserInfo.performClick()
        idleUntil { destination(activity) == R.id.set }
        // Each pair is a menu title and the screen it must open; popBackStack first leaves the
        // previous screen (settings on the first pass) so the tab can be opened again.
        for ((title, screen) in listOf("VIP会员" to R.id.pay, "语言切换" to R.id.change_language, "邀请好友" to R.id.invite,
            "APP分流" to R.id.app_route_fragment, "关于我们" to R.id.about)) {
            nav.popBackStack()
            openMine(activity).tap(title)
            idleUntil { destination(activity) == screen }
        }
        idleUntil { activity.find<AboutFragment>() != null }
        val about = FragmentAboutBinding.bind(activity.find<AboutFragment>()!!.requireView())
        // The description the stand-in's language package serves under ABOUT_US_DESC.
        assert(about.tvAbout.text.isNotBlank())
        // The about text must equal what language() returns for the ABOUT_US_DESC key.
        assertEquals(language("", LanguageConfig.ABOUT_US_DESC), about.tvAbout.text)
        assertEquals("1.4.1", about.tvVersion.text)

        nav.popBackStack()
        mine = openMine(activity)
        mine.tap("在线客服")
        // Tapping online service shows a toast with its own title instead of opening a screen.
        assertEquals(language("在线客服"), ShadowToast.getTextOfLatestToast())
        mine.tap("Telegram群组")
        // The Telegram row opens a view intent that Robolectric queues, so the test waits for it
        // before taking it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val telegram = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, telegram.action)
        assertEquals("https://api.vendor.example/page/telegram", telegram.dataString)
    }

    /** A guest tapping the account card or VIP is asked to log in and stays on the tab. */
    @Test
    fun guestIsAskedToLogInForSettingsAndVip() {
        val activity = launchApp().get()
        // tourist 1 is the guest session that launch creates.
        idleUntil { UserConfig.userInfo?.tourist == 1 }
        val mine = openMine(activity)
        mine.cardUserInfo.performClick()
        idleUntil { activity.find<MessageDialog>() != null }
        // Dismissing and then waiting for the dialog to go keeps the next check from seeing this
        // first prompt.
        activity.find<MessageDialog>()!!.dismiss()
        idleUntil { activity.find<MessageDialog>() == null }
        mine.tap("VIP会员")
        idleUntil { activity.find<MessageDialog>() != null }
        // The guest is not navigated anywhere, so home is still the destination.
        assertEquals(R.id.home, destination(activity))
        assertNotNull(activity.find<FragmentMine>())
    }
}
