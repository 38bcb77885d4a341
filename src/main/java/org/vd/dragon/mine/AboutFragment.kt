/*
 * Sets up the about screen once its view exists: a white title bar whose back button pops the
 * stack, the description text and the version line.
 */
package org.vd.dragon.mine

import android.graphics.Color
import androidx.navigation.fragment.findNavController
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.databinding.FragmentAboutBinding
import org.vd.dragon.language.LanguageConfig

/** About us: the description the language table holds under ABOUT_US_DESC, and the app version. */
class AboutFragment : BaseFragment<FragmentAboutBinding>() {

    override val binding by viewBinding<FragmentAboutBinding>()

    override fun initialize() {}

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("关于我们"))
            .setOnBack { findNavController().popBackStack() }
        binding.tvAbout.text = language("", LanguageConfig.ABOUT_US_DESC)
        // The version is a fixed literal here, not read from the installed package, so it has to
        // be changed by hand.
        binding.tvVersion.text = "1.4.1"
    }

    override fun initData() {}
}
