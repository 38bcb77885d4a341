/*
 * Shows the user's recharge records in a vertical list and lets them resume or cancel an order
 * from a row. initView sets up the title bar and the list and registers the adapter callbacks.
 * initData loads orders from the activity-scoped PayViewModel, and a successful cancel calls it
 * again to reload. Each request returns a LiveData observed with viewLifecycleOwner, so results
 * that arrive after the view is destroyed are not delivered.
 */
package org.vd.dragon.pay

import android.graphics.Color
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.toast
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.ThreePlatform
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.config.UserConfig
import org.vd.dragon.databinding.FragmentListBinding
import org.vd.dragon.dialog.showLoading
import org.vd.dragon.dialog.MessageDialogArgs
import org.vd.dragon.router.NavRouter
import org.vd.dragon.service.LiveChat

class PayRecordFragment : BaseFragment<FragmentListBinding>() {

    override val binding by viewBinding<FragmentListBinding>()

    /**
     * Scoped to the hosting activity, so fragments in that activity share the same PayViewModel
     * instance.
     */
    private val viewModel by activityViewModels<PayViewModel>()

    /**
     * Created lazily once per fragment, so it outlives view recreation; onDestroyView detaches it
     * from the old RecyclerView.
     */
    private val adapter by lazy { PayRecordAdapter() }

    override fun initialize() {}

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("充值记录"))
            .setOnBack { findNavController().popBackStack() }

        binding.rvList.layoutManager = LinearLayoutManager(requireContext())
        binding.rvList.adapter = adapter

        adapter.onOrderPay {
            // The lambda runs with the tapped OrderInfo as receiver, so trade_no is that order's
            // number. The result destructures into a success flag, a payment url and failure info.
            viewModel.payFetch(trade_no, 1).observe(viewLifecycleOwner) { (success, url, failed) ->
                if (success && !url.isNullOrEmpty()) {
                    ThreePlatform.openBrowser(requireContext(), url, language("支付失败"))
                    // Marks user info as needing a refresh, then uses a dialog to ask how the
                    // payment went.
                    UserConfig.needRefreshUserInfo.set(true)
                    showPayDialog()
                } else {
                    // Falls back to a localized generic message when no failure message exists,
                    // including a success that returned an empty url.
                    toast(this@PayRecordFragment, failed?.msg ?: language("支付失败"))
                }
            }
        }

        adapter.onOrderCancel {
            // The loading dialog is dismissed on every result, whether or not it succeeded.
            val loading = showLoading()
            viewModel.orderCancel(trade_no).observe(viewLifecycleOwner) { (success, failed) ->
                loading.dismiss()
                if (success) {
                    toast(this@PayRecordFragment, language("订单已取消"))
                    // Reloads the whole list so the cancelled order shows its new status.
                    initData()
                } else {
                    toast(this@PayRecordFragment, failed?.msg ?: "")
                }
            }
        }
    }

    private fun showPayDialog() {
        // Only the done button gets an action here, and it starts LiveChat.
        NavRouter.Dialog.message(
            this, MessageDialogArgs(
                title = language("提示"),
                content = language("支付结果"),
                cancel = language("支付成功"),
                done = language("支付失败")
            )
        ).setOnDoneAction {
            LiveChat.start(requireContext())
        }
    }

    override fun initData() {
        val loading = showLoading()
        // On failure the adapter keeps its current list, and the loading dialog closes either way.
        viewModel.orderFetch().observe(viewLifecycleOwner) { (success, list) ->
            if (success) {
                adapter.submitList(list)
            }
            loading.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the adapter so the destroyed RecyclerView does not stay referenced by it, since
        // the fragment keeps the adapter for the next view.
        binding.rvList.adapter = null
    }
}
