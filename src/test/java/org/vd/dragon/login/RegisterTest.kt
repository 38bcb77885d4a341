/*
 * Exercises registration reached from the login screen. One test registers a new name and expects
 * to be logged in as it and back home. The other fills the fields one at a time, so each tap stops
 * on the next unmet rule until the server refuses a name already taken.
 */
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

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /** From the login screen a guest registers and is logged in as the new account, back home. */
    @Test
    fun guestRegistersAndIsLoggedIn() {
        val activity = launchApp().get()
        activity.tapUserCard()
        activity.screen<LoginFragment>().tap(R.id.tv_register)
        activity.screen<RegisterFragment>().run {
            type(R.id.et_account, "newdragon01")
            type(R.id.et_pwd, "secret123")
            type(R.id.et_email, "new@mail.example")
            tap(R.id.btn_register)
        }
        // Both conditions are needed: the email shows the new account's info is stored, and
        // HomeFragment shows the login and register screens were left.
        idleUntil { UserConfig.userInfo?.email == "new@mail.example" && activity.find<HomeFragment>() != null }
        assertEquals(0, UserConfig.userInfo!!.tourist)
        assertEquals(null, activity.find<LoginFragment>())
    }

    /** Name 8-32, password at least 8 and an email are checked first; the server refuses a taken name. */
    @Test
    fun registerChecksTheFieldsAndTheServerRefusesATakenName() {
        val activity = launchApp().get()
        activity.tapUserCard()
        activity.screen<LoginFragment>().tap(R.id.tv_register)
        activity.screen<RegisterFragment>().run {
            type(R.id.et_account, "dragon")
            tapForToast(R.id.btn_register, language("用户名长度不能小于8位"))
            // 33 characters is one past the maximum of 32; the earlier "dragon" is 6, two short of
            // the minimum of 8.
            type(R.id.et_account, "d".repeat(33))
            tapForToast(R.id.btn_register, language("用户名长度不能大于32位"))
            type(R.id.et_account, "dragonuser")
            // Seven characters, one below the eight the password check needs; "12345678" next
            // passes it.
            type(R.id.et_pwd, "1234567")
            tapForToast(R.id.btn_register, language("密码长度不能小于8位"))
            type(R.id.et_pwd, "12345678")
            tapForToast(R.id.btn_register, language("请输入邮箱"))
            type(R.id.et_email, "other@mail.example")
            // "dragonuser" already exists on ApiServer, so this refusal comes from the server and
            // is compared verbatim.
            tapForToast(R.id.btn_register, "用户名已被注册")
        }
        assertNotNull(activity.find<RegisterFragment>())
        // A refused registration leaves the guest session (tourist 1) in place.
        assertEquals(1, UserConfig.userInfo!!.tourist)
    }
}
