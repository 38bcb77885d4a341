package org.vd.dragon.home.navigation

import androidx.fragment.app.Fragment
import org.vd.base.lib.language
import org.vd.dragon.config.AppConfig
import org.vd.dragon.data.Notice
import org.vd.dragon.dialog.MessageDialogArgs
import org.vd.dragon.router.NavRouter

/** Keeps the token that checkClientInfo issued; it goes out as the deviceToken header. */
fun deviceTokenHandler(result: Pair<Boolean, String?>) {
    val (success, token) = result
    // A failed call or an empty token leaves the stored token unchanged.
    if (success && !token.isNullOrEmpty()) AppConfig.deviceToken = token
}

/** Shows the announcement, if there is one. */
fun appNoticeHandler(fragment: Fragment, result: Pair<Boolean, Notice?>) {
    // Nothing is shown when there is no notice, the call failed, or the fragment is no longer
    // added. A blank title falls back to the generic heading.
    val notice = result.second ?: return
    if (!result.first || !fragment.isAdded) return
    NavRouter.Dialog.message(
        fragment,
        MessageDialogArgs(notice.title.ifBlank { language("公告") }, notice.content, language("我知道了")),
    )
}
