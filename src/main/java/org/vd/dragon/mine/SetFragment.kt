/*
 * Settings screen with a title bar, a change-password link and a logout button. Logout calls
 * UserViewModel.exitLogin while a loading dialog is shown. When that emits, the VPN tunnel is
 * stopped, and only if stopping succeeds are the resolve state reset, user info refreshed, proxy
 * state reset and the app sent home. Both view models are activity-scoped, so other screens in the
 * same activity see these resets.
 */
package org.vd.dragon.mine

import android.graphics.Color
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.toast
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.databinding.FragmentSetBinding
import org.vd.dragon.dialog.showLoading
import org.vd.dragon.login.UserViewModel
import org.vd.dragon.proxy.ProxyViewModel
import org.vd.dragon.router.NavRouter
import org.vd.dragon.vpn.XVPNProxyClient

class SetFragment : BaseFragment<FragmentSetBinding>() {

    override val binding: FragmentSetBinding by viewBinding()

    private val userViewModel: UserViewModel by activityViewModels()
    private val proxyViewModel: ProxyViewModel by activityViewModels()

    override fun initView() {
        binding.includeTitleBar.apply {
            IncludeTitleBar.init(this)
                .setMainColor(Color.WHITE)
                .setTitle(language("修改密码"))
                .setOnBack {
                    findNavController().popBackStack()
                }
        }
        binding.tvUpdatePwd.setOnClickListener {
            NavRouter.User.changePwd(this)
        }
        binding.tvExitLogin.setOnClickListener {
            val load = showLoading(this)
            userViewModel.exitLogin().observe(viewLifecycleOwner, Observer {
                load.dismiss()
                // If stopTunnel returns false, the loader is already dismissed but nothing else
                // happens, and the screen stays open.
                if (XVPNProxyClient.stopTunnel()) {
                    XVPNProxyClient.resetResolveState()
                    toast(this, language("退出成功"))
                    // The refresh result is observed with an empty block, so only the refresh
                    // itself matters here.
                    userViewModel.refreshUserInfo().observe(viewLifecycleOwner) { }
                    proxyViewModel.resetAfterLogout()
                    NavRouter.Home.popupToHome(this)
                }
            })
        }
        binding.tvExitLogin.text = language("退出账户")
        binding.tvUpdatePwd.text = language("修改密码")
        binding.tvCancelAccount.setOnClickListener {
        }
    }

    override fun initData() {
    }

    override fun initialize() {

    }
}
