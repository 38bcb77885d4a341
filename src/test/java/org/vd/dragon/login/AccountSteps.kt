package org.vd.dragon.login

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import org.robolectric.shadows.ShadowToast
import org.vd.base.MainActivity
import org.vd.dragon.R
import org.vd.dragon.config.UserConfig
import org.vd.dragon.databinding.FragmentHomeBinding
import org.vd.dragon.dialog.MessageDialog
import org.vd.dragon.find
import org.vd.dragon.home.HomeFragment
import org.vd.dragon.idleUntil
import org.vd.dragon.mine.FragmentMine

/** The view of the screen [T] once it shows. */
inline fun <reified T : Fragment> MainActivity.screen(): View {
    // find returns null until the fragment is attached, so the view is read only after that.
    idleUntil { find<T>() != null }
    return find<T>()!!.requireView()
}

fun View.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

/** Taps [id] and waits for the toast [text]. */
fun View.tapForToast(id: Int, text: String) {
    // Cleared first, so a toast left over from an earlier tap cannot satisfy the wait.
    ShadowToast.reset()
    tap(id)
    idleUntil { ShadowToast.getTextOfLatestToast() == text }
}

/** The user card on the mine tab: settings for an account, the login prompt (answered "log in") for a guest. */
fun MainActivity.tapUserCard() {
    idleUntil { UserConfig.userInfo != null }
    // Child 2 of the tab bar is the mine tab, as in openMine.
    FragmentHomeBinding.bind(screen<HomeFragment>()).nvl.getChildAt(2).performClick()
    screen<FragmentMine>().tap(R.id.card_user_info)
    // Only a guest gets the dialog. An account goes straight to settings.
    if (UserConfig.isGuest()) screen<MessageDialog>().tap(R.id.tv_done)
}

/** Logs in from the mine tab as a user does and waits until the account's info is in. */
fun MainActivity.logIn(account: String, pwd: String) {
    tapUserCard()
    screen<LoginFragment>().run {
        type(R.id.et_account, account)
        type(R.id.et_pwd, pwd)
        tap(R.id.tv_check_agree)
        tap(R.id.btn_login)
    }
    // Waits for both the login screen to close and the info to show an account (tourist 0).
    idleUntil { find<LoginFragment>() == null && UserConfig.userInfo?.tourist == 0 }
}
