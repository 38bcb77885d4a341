/*
 * Shows the splash screen briefly, then opens the home route after an 800 ms wait.
 */
package org.vd.dragon.splash

import androidx.lifecycle.lifecycleScope
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.viewBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.vd.dragon.databinding.FragmentSplashBinding
import org.vd.dragon.router.NavRouter

class SplashFragment : BaseFragment<FragmentSplashBinding>() {

    override val binding: FragmentSplashBinding by viewBinding()

    override fun initialize() {}

    override fun initView() {}

    override fun initData() {
        // The coroutine is bound to the view lifecycle, so the delayed navigation is cancelled if
        // the view is destroyed before the wait ends.
        viewLifecycleOwner.lifecycleScope.launch {

            delay(800)
            NavRouter.Home.home(this@SplashFragment)
        }
    }
}
