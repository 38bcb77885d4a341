/*
 * Lists the proxy modes that ProxyViewModel.fetchProxyMode returns, with names translated, and
 * keeps one row checked. A tap tells the view model whether global was chosen, then redraws the
 * check from the adapter's own list rather than fetching the modes again.
 */
package org.vd.dragon.proxy

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.base.BaseItemAdapter
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.databinding.FragmentChangeModeBinding
import org.vd.dragon.databinding.ItemChangeModeViewBinding
import sim.v.core.data.ProxyMode

/** Proxy mode: smart (rule) or global; the second row is global. */
class ChangeModeFragment : BaseFragment<FragmentChangeModeBinding>() {
    override val binding: FragmentChangeModeBinding by viewBinding()
    private val proxyViewModel: ProxyViewModel by activityViewModels()
    /**
     * Built with the fragment, not the view, so the same adapter and its last list are attached
     * again when the view is recreated.
     */
    private val modeAdapter = ChangeModeAdapter()

    override fun initialize() = Unit

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("模式切换"))
            .setOnBack { findNavController().popBackStack() }
        binding.rvMode.layoutManager = LinearLayoutManager(requireContext())
        binding.rvMode.adapter = modeAdapter
        // Only the row index is used, so setSelectMode(true) depends on global being the second
        // item fetchProxyMode gives; tapping row 0 sends false.
        modeAdapter.setOnItemClick { _, position ->
            proxyViewModel.setSelectMode(position == 1)
            // Each mode is copied with selected true only at the tapped index, e.g. a tap on row 1
            // of two gives [false, true], and a new list is submitted instead of items being
            // changed in place.
            modeAdapter.submitList(modeAdapter.currentList.mapIndexed { i, mode -> mode.copy(selected = i == position) })
        }
    }

    override fun initData() {
        // The view model maps each name through language() before the list reaches the adapter,
        // and the list is observed only while the view lives.
        proxyViewModel.fetchProxyMode { it.copy(name = language(it.name)) }.observe(viewLifecycleOwner, modeAdapter::submitList)
    }
}

class ChangeModeAdapter : BaseItemAdapter<ProxyMode, ItemChangeModeViewBinding>() {
    override fun onBindViewHolder(binding: ItemChangeModeViewBinding, position: Int) {
        val item = getItem(position)
        binding.tvModeName.text = item.name
        // The row's selected state and the check icon both follow the same flag.
        binding.root.isSelected = item.selected
        binding.ivCheckMode.isVisible = item.selected
    }

    override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup): ItemChangeModeViewBinding =
        ItemChangeModeViewBinding.inflate(inflater, parent, false)
}
