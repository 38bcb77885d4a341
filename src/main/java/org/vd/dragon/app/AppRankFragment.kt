/*
 * Lists the hot apps in a vertical list under a title bar whose back button pops the navigation
 * stack; tapping a row opens that entry through openApp.
 */
package org.vd.dragon.app

import android.graphics.Color
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.base.base.BaseMultiAdapter
import com.aldavio.base.ext.viewBinding
import com.aldavio.base.base.BaseFragment
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.databinding.FragmentAppRankBinding

/** The hot apps, ranked; a tap opens the app's link in the in-app browser. */
class AppRankFragment : BaseFragment<FragmentAppRankBinding>() {

    override val binding: FragmentAppRankBinding by viewBinding()

    /**
     * Scoped to the activity, so this fragment shares one ClassificationViewModel with the other
     * fragments of the same activity.
     */
    private val viewModel: ClassificationViewModel by activityViewModels()

    private val adapter = BaseMultiAdapter().apply { register(ClassificationInfo::class.java, AppRankHolder()) }

    override fun initialize() {}

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("热门应用排行"))
            .setOnBack { findNavController().popBackStack() }
        binding.appRankList.layoutManager = LinearLayoutManager(requireContext())
        binding.appRankList.adapter = adapter
        // The clicked item is cast straight to ClassificationInfo, the only class registered on
        // this adapter.
        adapter.setOnItemClick { item, _ -> openApp(item as ClassificationInfo) }
    }

    override fun initData() {
        // rank() builds a new LiveData on each call, so each call of initData fetches the hot apps
        // anew.
        viewModel.rank().observe(viewLifecycleOwner) { adapter.submitList(it) }
    }
}
