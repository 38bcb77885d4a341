/*
 * Routes are grouped by area into nested objects, each one call on the calling fragment's
 * NavController. Most go through the private go helper with a destination id and optional
 * arguments. Home instead pops back to an existing entry or clears the splash. Dialog shows a
 * dialog on the fragment rather than navigating.
 */
package org.vd.dragon.router

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import org.vd.dragon.R
import org.vd.dragon.dialog.MessageDialog
import org.vd.dragon.dialog.MessageDialogArgs

/** Every route of the app, by its destination in the graph R.navigation.root. */
object NavRouter {

    /**
     * The controller is found from the receiver fragment. A null args means the destination gets
     * no arguments.
     */
    private fun Fragment.go(destination: Int, args: Bundle? = null) =
        findNavController().navigate(destination, args)

    object Home {
        /** Home replaces the splash, so back from home leaves the app. */
        fun home(fragment: Fragment) = fragment.findNavController()
            .navigate(R.id.home, null, navOptions { popUpTo(R.id.splash) { inclusive = true } })

        fun popupToHome(fragment: Fragment) = popupToHome(fragment.findNavController())

        // Pops every entry above home and keeps home itself. If home is not on the back stack,
        // nothing is popped and false is returned.
        fun popupToHome(controller: NavController) = controller.popBackStack(R.id.home, false)
    }

    object Search {
        fun preSearch(fragment: Fragment) = fragment.go(R.id.search_pre)

        /**
         * The link is passed under the key "url".
         */
        fun agentWeb(fragment: Fragment, url: String) = fragment.go(R.id.agent_web, bundleOf("url" to url))
    }

    object App {
        fun classification(fragment: Fragment) = fragment.go(R.id.classification)

        /**
         * This is the same destination as classification, with the caller's bundle passed
         * unchanged.
         */
        fun classificationIdx(fragment: Fragment, args: Bundle) = fragment.go(R.id.classification, args)

        fun rank(fragment: Fragment) = fragment.go(R.id.app_ran)
    }

    object Pay {
        fun pay(fragment: Fragment) = fragment.go(R.id.pay)

        fun payRecord(fragment: Fragment) = fragment.go(R.id.payRecord)
    }

    object About {
        fun set(fragment: Fragment) = fragment.go(R.id.set)

        fun about(fragment: Fragment) = fragment.go(R.id.about)
    }

    object Mode {
        fun changeMode(fragment: Fragment) = fragment.go(R.id.change_mode_fragment)

        fun changeLanguage(fragment: Fragment) = fragment.go(R.id.change_language)
    }

    object Invite {
        fun invite(fragment: Fragment) = fragment.go(R.id.invite)

        fun inviteRecord(fragment: Fragment) = fragment.go(R.id.inviteRecord)
    }

    object Mine {
        fun appRoute(fragment: Fragment) = fragment.go(R.id.app_route_fragment)
    }

    object User {
        fun login(fragment: Fragment) = fragment.go(R.id.login_fragment)

        fun register(fragment: Fragment) = fragment.go(R.id.register_fragment)

        fun forgetPwd(fragment: Fragment) = fragment.go(R.id.forget_fragment)

        fun changePwd(fragment: Fragment) = fragment.go(R.id.change_pwd_fragment)
    }

    object Proxy {
        fun list(fragment: Fragment) = fragment.go(R.id.proxy_list)
    }

    object Dialog {
        /** Shows a MessageDialog over [fragment] and returns it, so callers can set its actions. */
        fun message(fragment: Fragment, args: MessageDialogArgs): MessageDialog =
            MessageDialog().apply {
                // The arguments are set before show, so the dialog has them when it is created.
                arguments = args.toBundle()
                // Shown through the fragment's child manager, so the dialog belongs to that
                // fragment, under the tag "MessageDialog".
                show(fragment.childFragmentManager, "MessageDialog")
            }
    }
}
