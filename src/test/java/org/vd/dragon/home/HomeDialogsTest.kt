/*
 * Tests the dialogs and intents the home screen raises: a server notice and an update offer shown
 * as MessageDialog fragments, the share sheet for the invite link, and a loading dialog dismissed
 * at once. The network cases set the API server's replies before running the main looper. The
 * version and notice rules are checked directly on the Android and Notice data classes.
 */
package org.vd.dragon.home

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.vd.base.MainActivity
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.allFragments
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.Android
import org.vd.dragon.data.Notice
import org.vd.dragon.databinding.DialogMessageBinding
import org.vd.dragon.dialog.LoadingDialog
import org.vd.dragon.dialog.MessageDialog
import org.vd.dragon.dialog.showLoading
import org.vd.dragon.find
import org.vd.dragon.home.navigation.Tab1Fragment
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.stub.ApiServer

@RunWith(RobolectricTestRunner::class)
class HomeDialogsTest {
    /** Home shows the server's notice and offers the newer version, whose download opens in the browser. */
    @Test
    fun noticeAndUpdateDialogs() {
        val activity = launchApp().get()
        // These are set before idleUntil runs the main looper, during which the home screen's
        // replies turn into two MessageDialog views.
        ApiServer.setNotice("维护通知", "今晚维护两小时")
        ApiServer.setAppVersion("1.5.0")
        idleUntil { dialogs(activity).size == 2 }
        // The dialogs are told apart by title: the one with the notice title goes to the first
        // group and the rest to the second, and single() fails if either group does not hold
        // exactly one dialog.
        val (notice, update) = dialogs(activity).partition { it.tvDialogTitle.text == "维护通知" }.let { it.first.single() to it.second.single() }
        assertEquals("今晚维护两小时", notice.tvDialogContent.text.toString())
        assertEquals(language("我知道了"), notice.tvDone.text.toString())
        assertEquals(language("发现新版本"), update.tvDialogTitle.text.toString())

        update.tvDone.performClick()
        // The update button starts an ACTION_VIEW intent for the download page, with the offered
        // version as a query parameter.
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://api.vendor.example/page/download?version=1.5.0", download.dataString)
    }

    /** Only a newer version than 1.4.1 is offered, only a notice with text is shown. */
    @Test
    fun onlyNewerVersionsAndNoticesWithText() {
        fun newer(version: String) = Android(version, "https://x.example/a.apk", false).hasNewVersion()
        // Each version is compared with 1.4.1 part by part as numbers: 1.10.0 is newer because 10
        // > 4, 2 is newer at the first part, and 1.4 is not newer.
        assertTrue(newer("1.4.2") && newer("1.10.0") && newer("2"))
        assertFalse(newer("1.4.1") || newer("1.4") || newer("1.3.9"))
        assertTrue(Notice(1, "", "text").hasContent())
        // A notice whose text fields are only whitespace or empty has no content, while a single
        // non-empty text field is enough.
        assertFalse(Notice(1, " ", "").hasContent())
    }

    /** The home share button hands the user's invite link to the system share sheet. */
    @Test
    fun shareInviteLink() {
        val activity = launchApp().get()
        idleUntil { UserConfig.userInfo != null && activity.find<Tab1Fragment>() != null }
        activity.find<Tab1Fragment>()!!.requireView().findViewById<android.view.View>(R.id.iv_share)!!.performClick()
        var chooser: Intent? = null
        idleUntil {
            // nextStartedActivity removes the intent it returns and may be null between polls, so
            // the last non-null intent is kept until a chooser shows up.
            chooser = shadowOf(activity).nextStartedActivity ?: chooser
            chooser?.action == Intent.ACTION_CHOOSER
        }
        assertEquals(language("邀请好友"), chooser!!.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text must be an invite URL carrying an eight-character code of capital
        // letters and digits.
        assertTrue(Regex("https://api\\.vendor\\.example/page/invite\\?code=[A-Z0-9]{8}").matches(send.getStringExtra(Intent.EXTRA_TEXT)!!))
    }

    /** The loading dialog dismissed right after it is shown goes away without a crash. */
    @Test
    fun loadingDismissedRightAfterShowGoesAway() {
        val activity = launchApp().get()
        idleUntil { activity.find<HomeFragment>() != null }
        // Each loading dialog is dismissed in the same call that shows it, three times over, and
        // once the looper runs no LoadingDialog fragment may remain.
        repeat(3) { activity.showLoading().dismiss() }
        idleUntil { allFragments(activity.supportFragmentManager).none { it is LoadingDialog } }
    }

    private fun dialogs(activity: MainActivity) = allFragments(activity.supportFragmentManager)
        .filterIsInstance<MessageDialog>().mapNotNull { it.view }.map(DialogMessageBinding::bind)
}
