/*
 * Covers login from the mine tab on Robolectric: a guest's successful login, the input checks that
 * keep the login screen open, and the two agreement links. Each test starts from launchApp and
 * reaches LoginFragment through tapUserCard, which answers the login prompt for a guest. Results
 * are read from UserConfig.userInfo and from the activity's started intents, which Robolectric's
 * shadow queues instead of launching.
 */
package org.vd.dragon.login

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.config.UserConfig
import org.vd.dragon.find
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.mine.SetFragment

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /** A guest taps the user card, agrees to log in, types name and password and is the account. */
    @Test
    fun guestLogsInFromTheMineTab() {
        val activity = launchApp().get()
        activity.logIn("dragonuser", "dragon123")
        assertEquals("user@mail.example", UserConfig.userInfo!!.email)
        // A logged-in account must report isLogin true and isGuest false at the same time.
        assertTrue(UserConfig.isLogin() && !UserConfig.isGuest())
        // For an account, tapUserCard skips the login prompt, so this tap is expected to land on
        // settings.
        activity.tapUserCard()
        assertNotNull(activity.screen<SetFragment>())
    }

    /** Empty account, empty password, unticked agreement and a wrong password each stop the login. */
    @Test
    fun loginStopsOnEmptyFieldsUntickedAgreementAndWrongPassword() {
        val activity = launchApp().get()
        activity.tapUserCard()
        val login = activity.screen<LoginFragment>()
        // Each tap has one more field filled than the last, so the toasts follow the order of the
        // checks: account, password, agreement, then the server's reply.
        login.tapForToast(R.id.btn_login, language("请输入用户名"))
        login.type(R.id.et_account, "dragonuser")
        login.tapForToast(R.id.btn_login, language("请输入密码"))
        login.type(R.id.et_pwd, "wrong-password")
        login.tapForToast(R.id.btn_login, language("请阅读并勾选协议"))
        login.tap(R.id.tv_check_agree)
        login.tapForToast(R.id.btn_login, "账号或密码错误")
        // After every refusal the login screen stays and the session is still a guest.
        assertNotNull(activity.find<LoginFragment>())
        assertTrue(UserConfig.isGuest())
    }

    /** The user agreement and privacy policy links open the protocol config's pages in the browser. */
    @Test
    fun agreementLinksOpenThePolicyPages() {
        val activity = launchApp().get()
        activity.tapUserCard()
        val agree = activity.screen<LoginFragment>().findViewById<TextView>(R.id.tv_check_agree)!!
        // Spans are taken in text order; the test relies on the user agreement coming first and
        // the privacy policy second.
        val links = (agree.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        val opened = listOf("user-policy", "privacy-policy").mapIndexed { i, page ->
            links[i].onClick(agree)
            // onClick only queues the browser intent, so the test waits for it;
            // nextStartedActivity then removes it, leaving the queue empty for the second link.
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            intent.dataString
        }
        assertEquals(listOf("https://api.vendor.example/page/user-policy", "https://api.vendor.example/page/privacy-policy"), opened)
        assertNotNull(activity.find<LoginFragment>())
    }
}
