package org.vd.dragon

import androidx.fragment.app.Fragment
import org.vd.base.lib.language
import org.vd.dragon.config.UserConfig
import org.vd.dragon.dialog.MessageDialogArgs
import org.vd.dragon.dialog.onDone
import org.vd.dragon.router.NavRouter

/**
 * True for a signed-in account; a guest is asked with [msg] whether to log in, and false returned.
 */
fun checkUserLogin(fragment: Fragment, msg: String): Boolean {
    // A guest session also counts as logged in, so both checks are needed to let only a real
    // account through.
    if (UserConfig.isLogin() && !UserConfig.isGuest()) return true
    // The dialog is shown without waiting for an answer. Login opens from its done callback only,
    // and the caller gets false at once.
    NavRouter.Dialog.message(
        fragment,
        MessageDialogArgs(language("温馨提示"), msg, language("登录"), cancel = language("取消"))
    ).onDone { NavRouter.User.login(fragment) }
    return false
}

@JvmName("checkUserLoginOf")
fun Fragment.checkUserLogin(msg: String): Boolean = checkUserLogin(this, msg)
