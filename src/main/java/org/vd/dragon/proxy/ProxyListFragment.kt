/*
 * Shows the proxy node list from the activity-scoped ProxyViewModel and handles node picks. The
 * view model's proxyNodeList is observed and each new list is submitted to a lazily built
 * ProxyAdapter. When a node is tapped, the fragment checks whether the node's groups include the
 * user's group. If so, the pick is reported to the view model; if not, a purchase prompt dialog
 * opens.
 */
package org.vd.dragon.proxy

import android.graphics.Color
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.getDp
import com.aldavio.base.ext.updateMargin
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.databinding.FragmentProxyListBinding
import org.vd.dragon.dialog.MessageDialogArgs
import org.vd.dragon.dialog.onDone
import org.vd.dragon.router.NavRouter
import org.vd.dragon.vpn.XVPNProxyClient

/**
 * 服务节点列表
 */
class ProxyListFragment : BaseFragment<FragmentProxyListBinding>() {
    override val binding: FragmentProxyListBinding by viewBinding()


    /**
     * Scoped to the activity, so the selection survives leaving this screen.
     */
    private val proxyViewModel : ProxyViewModel by activityViewModels()


    override fun initView() {

        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("节点列表"))
            .setOnBack {
                findNavController().popBackStack()
            }

        binding.rvList.layoutManager = LinearLayoutManager(requireContext())
        binding.rvList.adapter = proxyAdapter
        // With no item animator, resubmitted lists redraw without change animations.
        binding.rvList.itemAnimator = null
        binding.rvList.updateMargin(19.getDp())

        proxyAdapter.setOnItemClick { item, _ ->
            val userGroup = UserConfig.userInfo?.group_name ?: "free"
            if (item is ProxyListData) {
                if (item.groups.contains(userGroup)) {
                    // A free user with an active connection stays on the list after picking a
                    // node, and every other allowed pick also pops back to the previous screen.
                    if (userGroup == "free" && XVPNProxyClient.isConnected()){
                        proxyViewModel.listSelectProxySuccess(item)
                    }else{
                        proxyViewModel.listSelectProxySuccess(item)
                        findNavController().popBackStack()
                    }

                } else {
                    val args = MessageDialogArgs(
                        language("温馨提示"),
                        language("请购买或续费后体验畅快感受，如果您刚购买完请耐心等耐，会员会在1分钟内到账","PROXIES_BUY_MESSAGE"),
                        language("购买"),
                        null,
                        language("取消"),
                        false
                    )
                    NavRouter.Dialog.message(this, args).onDone(onDoneCallback(this))
                }
            }
        }

    }

    private val proxyAdapter: ProxyAdapter by lazy {
        proxyAdapterInit()
    }


    override fun initData() {


    }

    override fun initialize() {

        proxyViewModel.proxyNodeList.observe(viewLifecycleOwner) { newData ->
            proxyAdapter.submitList(newData)
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter lives longer than the view, so detaching it stops the adapter from keeping
        // the destroyed RecyclerView referenced.
        binding.rvList.adapter = null
    }
}
