/*
 * Drives the forgot-password flow on Robolectric. Each test launches the app, reaches
 * LoginFragment through tapUserCard and taps through to ForgetFragment. The email code comes from
 * ApiServer.emailCode, which stays null until the code request for that email has reached the
 * server, so each test waits on it before typing. The first test checks that the reset password
 * then logs in the existing account. The second walks the refusals in a fixed order, and each
 * tapForToast step passes only once its exact toast has appeared.
 */
package org.vd.dragon.login

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.config.UserConfig
import org.vd.dragon.find
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.stub.ApiServer

@RunWith(RobolectricTestRunner::class)
class ForgetTest {
    /** The code mailed to the account's email resets the password, and the new one logs in. */
    @Test
    fun mailedCodeResetsThePassword() {
        val activity = launchApp().get()
        activity.tapUserCard()
        activity.screen<LoginFragment>().tap(R.id.tv_forget_pwd)
        activity.screen<ForgetFragment>().run {
            type(R.id.et_email, "user@mail.example")
            tap(R.id.tv_get_verify_code)
            // Polls until the server has recorded a code for this email; reading it earlier would
            // give null and the !! on the next line would throw.
            idleUntil { ApiServer.emailCode("user@mail.example") != null }
            type(R.id.et_email_code, ApiServer.emailCode("user@mail.example")!!)
            type(R.id.et_pwd, "reset12345")
            tap(R.id.btn_reset_pwd)
        }
        // ForgetFragment leaving the back stack marks a successful reset, after which
        // LoginFragment is expected to be showing again.
        idleUntil { activity.find<ForgetFragment>() == null }
        activity.screen<LoginFragment>().run {
            type(R.id.et_account, "dragonuser")
            type(R.id.et_pwd, "reset12345")
            tap(R.id.tv_check_agree)
            tap(R.id.btn_login)
        }
        // tourist == 0 tells the account apart from the guest session, so this waits until the
        // login reply has replaced the guest info.
        idleUntil { UserConfig.userInfo?.tourist == 0 }
        assertEquals("user@mail.example", UserConfig.userInfo!!.email)
    }

    /** No code for an unknown email; a missing, wrong or short entry does not reset. */
    @Test
    fun resetRefusesUnknownEmailMissingOrWrongCodeAndShortPassword() {
        val activity = launchApp().get()
        activity.tapUserCard()
        activity.screen<LoginFragment>().tap(R.id.tv_forget_pwd)
        activity.screen<ForgetFragment>().run {
            // Fields are filled one at a time, so each tap stops on the first check still unmet;
            // with the email empty, the refusal comes before any server call.
            tapForToast(R.id.tv_get_verify_code, language("请输入邮箱"))
            type(R.id.et_email, "nobody@mail.example")
            // Refusals from the server are compared verbatim, while the client-side checks are
            // compared through language().
            tapForToast(R.id.tv_get_verify_code, "邮箱未注册")
            type(R.id.et_email, "user@mail.example")
            tap(R.id.tv_get_verify_code)
            idleUntil { ApiServer.emailCode("user@mail.example") != null }
            type(R.id.et_pwd, "reset12345")
            tapForToast(R.id.btn_reset_pwd, language("enter the verify code"))
            // Appending "0" gives a code that cannot match the one issued, e.g. "123456" becomes
            // "1234560".
            type(R.id.et_email_code, ApiServer.emailCode("user@mail.example") + "0")
            tapForToast(R.id.btn_reset_pwd, "邮箱验证码错误")
            type(R.id.et_email_code, ApiServer.emailCode("user@mail.example")!!)
            type(R.id.et_pwd, "short")
            tapForToast(R.id.btn_reset_pwd, language("密码长度不能小于8位"))
        }
    }
}
