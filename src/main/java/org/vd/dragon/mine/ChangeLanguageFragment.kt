package org.vd.dragon.mine

import android.graphics.Color
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.databinding.FragmentListBinding
import org.vd.dragon.proxy.ProxyViewModel

/** The app languages, the current one checked; the list is refreshed from the remote language package. */
class ChangeLanguageFragment : BaseFragment<FragmentListBinding>() {

    override val binding by viewBinding<FragmentListBinding>()

    /**
     * The language list belongs to this screen, while the node list lives in the activity, so the
     * refetch below outlives the pop.
     */
    private val viewModel by viewModels<LanguageViewModel>()
    private val proxyViewModel by activityViewModels<ProxyViewModel>()

    private val adapter by lazy { ChangeLanguageAdapter() }

    override fun initialize() {}

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("语言切换"))
            .setOnBack { findNavController().popBackStack() }
        binding.rvList.layoutManager = LinearLayoutManager(requireContext())
        binding.rvList.adapter = adapter
        // A tap only sets the language; the reaction comes through languageChange.
        adapter.setOnItemClick { item, _ -> viewModel.setCurrentLang(item) }
    }

    override fun initData() {
        // The current list shows at once; refreshRemote may replace it once the remote package
        // arrives.
        viewModel.languageMode.observe(viewLifecycleOwner) { adapter.submitList(it) }
        viewModel.languageChange.observe(viewLifecycleOwner) {
            // Node names come in the request's language; every label is set when its view is made,
            // so the screens behind are made anew in the chosen language.
            proxyViewModel.fetchProxyList(true)
            // Pops only this screen.
            findNavController().popBackStack()
        }
        viewModel.refreshRemote(requireContext())
    }
}
