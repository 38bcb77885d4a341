/*
 * Shows a paged list of invite records, with the view model's inviteRecord source feeding the
 * adapter. Scrolling to the list end asks the same source for the following page.
 */
package org.vd.dragon.invite

import android.graphics.Color
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.scrollEnd
import com.aldavio.base.ext.viewBinding

import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.databinding.FragmentInviteRecordBinding

class InviteRecordFragment : BaseFragment<FragmentInviteRecordBinding>() {
    override val binding: FragmentInviteRecordBinding by viewBinding()

    private val inviteRecordAdapter by lazy {
        InviteRecordAdapter()
    }

    private val mInviteViewModel by viewModels<InviteViewModel>()
    /**
     * Resolved on first use, so initView and initData both work with this one source instance.
     */
    private val recordLoadMore by lazy { mInviteViewModel.inviteRecord }

    override fun initialize() {

    }

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar).setMainColor(Color.WHITE).setTitle(language("邀请记录")).setOnBack { findNavController().popBackStack() }
        binding.rvRecord.layoutManager = LinearLayoutManager(requireContext())
        binding.rvRecord.adapter = inviteRecordAdapter
        // The scrollEnd callback requests the next page from the shared source.
        binding.rvRecord.scrollEnd {
            recordLoadMore.loadMore()
        }
    }

    override fun initData() {
        recordLoadMore.observe(viewLifecycleOwner) {
            // another page exists while a next key is present
            inviteRecordAdapter.submitList(it.list.toMutableList(), it.nextKey != null, null)
        }
        // Called after the observer is registered, so the loaded first page reaches the adapter
        // through it.
        recordLoadMore.refresh()
    }

}
