package org.vd.dragon.login

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.config.UserConfig
import org.vd.dragon.find
import org.vd.dragon.home.HomeFragment
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.mine.SetFragment
import org.vd.dragon.stub.ApiServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** The account changes its password in settings, logs out to a guest, and the new password logs in. */
    @Test
    fun accountChangesPasswordThenLogsOut() {
        val activity = launchApp().get()
        activity.logIn("dragonuser", "dragon123")
        activity.tapUserCard()
        activity.screen<SetFragment>().tap(R.id.tv_update_pwd)
        activity.screen<ChangePwdFragment>().run {
            // The old password is sent along and checked by the server.
            type(R.id.et_pwd, "dragon123")
            type(R.id.et_new_pwd, "dragon456")
            type(R.id.et_confirm_pwd, "dragon456")
            tap(R.id.btn_save)
        }
        idleUntil { activity.find<ChangePwdFragment>() == null }
        activity.screen<SetFragment>().tap(R.id.tv_exit_login)
        // Logging out leaves a guest session (tourist 1) rather than no user.
        idleUntil { activity.find<SetFragment>() == null && UserConfig.userInfo?.tourist == 1 }
        assertNotNull(activity.find<HomeFragment>())

        activity.logIn("dragonuser", "dragon456")
        assertEquals("user@mail.example", UserConfig.userInfo!!.email)
    }

    /** The new password must be 8 long and typed twice alike; a wrong old password is refused. */
    @Test
    fun changePasswordChecksTheInputsAndTheOldPassword() {
        val activity = launchApp().get()
        activity.logIn("dragonuser", "dragon123")
        activity.tapUserCard()
        activity.screen<SetFragment>().tap(R.id.tv_update_pwd)
        activity.screen<ChangePwdFragment>().run {
            // The old password is wrong from the start, but it is checked only after the
            // client-side checks on the new one pass.
            type(R.id.et_pwd, "dragon000")
            type(R.id.et_new_pwd, "short")
            tapForToast(R.id.btn_save, language("密码长度不能小于8位"))
            type(R.id.et_new_pwd, "dragon456")
            type(R.id.et_confirm_pwd, "dragon457")
            tapForToast(R.id.btn_save, language("The two password inputs are inconsistent"))
            type(R.id.et_confirm_pwd, "dragon456")
            tapForToast(R.id.btn_save, "旧密码错误")
        }
    }

    /** When the server no longer knows the login, the app returns home, logged out (a guest again). */
    @Test
    fun expiredLoginReturnsHomeLoggedOut() {
        val activity = launchApp().get()
        activity.logIn("dragonuser", "dragon123")
        activity.tapUserCard()
        activity.screen<SetFragment>().tap(R.id.tv_update_pwd)
        // Expired before the save, so the save request meets an unknown login.
        ApiServer.expireSessions()
        activity.screen<ChangePwdFragment>().run {
            type(R.id.et_pwd, "dragon123")
            type(R.id.et_new_pwd, "dragon456")
            type(R.id.et_confirm_pwd, "dragon456")
            tap(R.id.btn_save)
        }
        // The account's login is dropped; home then starts a guest session as on first launch.
        idleUntil { activity.find<ChangePwdFragment>() == null && activity.find<HomeFragment>() != null }
        // Waited on separately, because the guest session comes after home shows.
        idleUntil { UserConfig.userInfo?.tourist == 1 }
        assertEquals(null, activity.find<SetFragment>())
    }
}
