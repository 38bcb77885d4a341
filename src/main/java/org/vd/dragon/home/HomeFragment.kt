package org.vd.dragon.home

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.viewBinding
import org.vd.dragon.app.AppFragment
import org.vd.dragon.databinding.FragmentHomeBinding
import org.vd.dragon.home.navigation.NavigationLayout
import org.vd.dragon.home.navigation.Tab1Fragment
import org.vd.dragon.home.navigation.setFirstLaunch
import org.vd.dragon.mine.FragmentMine

/**
 * The home host: the app centre, home and mine tabs as pages, switched by the tab bar or a swipe.
 */
class HomeFragment : BaseFragment<FragmentHomeBinding>() {

    override val binding: FragmentHomeBinding by viewBinding()

    override fun initialize() {}

    override fun initView() {
        binding.vp2.adapter = object : FragmentStateAdapter(this) {
            // The count of three must match the NavigationLayout indices used in createFragment.
            override fun getItemCount() = 3

            // Any index other than AD and HOME gets the mine page.
            override fun createFragment(position: Int): Fragment = when (position) {
                NavigationLayout.AD -> AppFragment()
                NavigationLayout.HOME -> Tab1Fragment()
                else -> FragmentMine()
            }
        }
        binding.vp2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // This keeps the tab bar in step when the user swipes between pages.
                binding.nvl.selectTab(position, false)
                // The home guide asks to swipe over to the app centre; once there it has been seen.
                if (position == NavigationLayout.AD) setFirstLaunch(requireContext(), false)
            }
        })
        binding.nvl.setOnSelectedListener(object : NavigationLayout.OnSelectedListener {
            override fun onSelected(index: Int) {
                // A tab tap moves the pager, and the page callback then selects that tab again.
                binding.vp2.currentItem = index
            }
        })
        // The fragment opens on the home page without a scroll animation. The tab bar is set
        // explicitly as well.
        binding.vp2.setCurrentItem(NavigationLayout.HOME, false)
        binding.nvl.selectTab(NavigationLayout.HOME, false)
    }

    override fun initData() {}
}
