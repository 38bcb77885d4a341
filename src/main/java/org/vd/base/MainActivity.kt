/*
 * Main screen that hosts the navigation graph and reacts to login expiry. initView starts the
 * proxy client with the configured mode rule, turns on immersive status and navigation bars and
 * draws content edge-to-edge. It also registers a lifecycle observer for login-expiry handling.
 * onResume repeats the status-bar icon setting on every resume.
 */
package org.vd.base

import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController

import com.aldavio.base.base.BaseActivity
import com.aldavio.base.ext.viewBinding

import org.vd.base.view.ImmersiveNavigationBarHolder
import org.vd.base.view.ImmersiveStatusBarHolder
import org.vd.dragon.MainActivityLifecycle
import org.vd.dragon.R
import org.vd.dragon.databinding.ActivityMainBinding
import org.vd.dragon.dialog.showLoading
import org.vd.dragon.login.UserViewModel
import org.vd.dragon.router.NavRouter
import org.vd.dragon.vpn.XVPNProxyClient

import sim.v.core.config.ProxyConfig

class MainActivity : BaseActivity<ActivityMainBinding>() {

    override val binding: ActivityMainBinding by viewBinding()

    private val userViewModel: UserViewModel by viewModels()
    /**
     * Lazy, so the controller is built on first use, once the activity already has a window.
     */
    private val controllerCompat by lazy {
        WindowInsetsControllerCompat(
            window,
            window.decorView
        )
    }

    override fun onResume() {
        controllerCompat.isAppearanceLightStatusBars = false//浅色图标
        super.onResume()
    }

    override fun initView() {
        XVPNProxyClient.init(this, ProxyConfig.getProxyModeRule())

        ImmersiveStatusBarHolder.setImmersiveStatusBar(true)
        ImmersiveNavigationBarHolder.setImmersiveNavigationBar(true)

        // With false, content is laid out behind the status and navigation bars, so views must
        // handle insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        controllerCompat.isAppearanceLightStatusBars = false//浅色图标

        //登录失效监听
        lifecycle.addObserver(MainActivityLifecycle(this))
    }

    override fun initData() {
    }

    private fun navController(): NavController {
        return findNavController(R.id.nav_host_fragment)
    }

    /**
     * Pops back to home before logging out, so the loading dialog shows over the home destination.
     */
    fun loginExpireToRefresh() {
        NavRouter.Home.popupToHome(navController())
        val loading = showLoading()
        //退出登录操作
        userViewModel.exitLogin().observe(this) {
            loading.dismiss()
        }
    }
}
