/*
 * Shows the app-center list from an activity-scoped view model and turns row clicks into
 * navigation. initView sets up the list and the search entry, and registers a default-network
 * callback. initialize starts the load and observes the loading flag and the data. The dataList
 * field holds the last delivered list. While it is empty, the spinner follows the loading flag,
 * the adapter takes the incoming list, and a reconnect triggers a reload. Banner, hot and classify
 * clicks also log the item id through logClick.
 */
package org.vd.dragon.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.base.MultiItem
import com.aldavio.base.ext.dp
import com.aldavio.base.ext.updateMargin
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.language
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.databinding.FragmentAppBinding
import org.vd.dragon.router.NavRouter

class AppFragment : BaseFragment<FragmentAppBinding>(), ItemClickListener {

    override val binding: FragmentAppBinding by viewBinding()
    /**
     * Created on first use with this fragment as its ItemClickListener, so every row reports
     * clicks to onItemClick.
     */
    private val appAdapter: AppAdapter by lazy {
        AppAdapter(this@AppFragment)
    }

    /**
     * Scoped to the host activity, so it outlives this fragment's view.
     */
    private val classificationViewModel: ClassificationViewModel by activityViewModels()

    /**
     * Stays empty until the first data emission; the spinner, adapter and reconnect logic all test
     * its size.
     */
    private var dataList: List<MultiItem> = mutableListOf()
    /**
     * Kept so that onDestroyView can unregister the same callback instance.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    override fun initView() {
        binding.tvTitle.text = language("应用中心")
        binding.appList.layoutManager = LinearLayoutManager(requireContext())
        binding.appList.adapter=appAdapter
        binding.appList.itemAnimator=null
        binding.appList.updateMargin(start = 19.dp)
        binding.ll.setOnClickListener {
            NavRouter.Search.preSearch(this@AppFragment)
        }
        registerNetworkCallback()
    }

    /**
     * Each click type matches exactly one branch. BANNER and HOT open the link only when it is
     * non-empty, so a null or empty link does nothing.
     */
    override fun onItemClick(position: Int, type: AppItemClickType, info: ClassificationInfo?) {

        if (type== AppItemClickType.BANNER){
            println("广告点击 =${position}")
            if (info?.link?.isNotEmpty() == true){
                // The check above ensures link is non-null here.
                val link = info.link!!
                //跳转Agent内置浏览器
                NavRouter.Search.agentWeb(this@AppFragment,link)
                logClick(info.id)
            }

        }
        if (type== AppItemClickType.CLASSIFYMORE){
            println("应用分类更多")
            //跳转分类榜单
            NavRouter.App.classification(this@AppFragment)
        }
        if (type== AppItemClickType.HOTMORE){
            println("热门分类更多")
            //跳转分类榜单
            NavRouter.App.rank(this@AppFragment)
        }

        if (type== AppItemClickType.CLASSIFY){

            // For classify clicks the item position is passed as "idx"; the click is logged under
            // the category's id.
            val bundle = Bundle().apply {
                putInt("idx",position)
            }
            //跳转 详情分类
            NavRouter.App.classificationIdx(this@AppFragment,bundle)
            println("应用分类列表 =$position")
            info?.let { logClick(it.id) }
        }
        if (type== AppItemClickType.HOT){
            println("热门分类列表 =$position")
            if (info?.link?.isNotEmpty() == true){
                val link = info.link!!
                NavRouter.Search.agentWeb(this@AppFragment,link)
                logClick(info.id)
            }

        }
        println(position)
    }

    override fun initialize() {
        classificationViewModel.loadAppData()
        // The spinner follows the loading flag only before any data arrives, so later reloads show
        // no spinner.
        classificationViewModel.isLoading().observe(viewLifecycleOwner){
            if (dataList.size==0){
                binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
            }
        }
        // Shown right away, before the loading flag emits.
        binding.progressBar.visibility = View.VISIBLE
        classificationViewModel.data.observe(viewLifecycleOwner){
            //隐藏加载
                binding.progressBar.visibility = View.GONE
            // The list is submitted only while dataList is empty. If 3 items arrive first and then
            // 5, only the 3 are shown, and the 5 just replace dataList.
            if (dataList.size==0){
                appAdapter.submitList(it)
            }
            dataList = it
        }

    }

    override fun initData() {

    }

    private fun registerNetworkCallback() {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Registered with each view and unregistered in onDestroyView.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                println("网络已断开")
            }

            override fun onAvailable(network: Network) {
                println("网络已连接")
                // Reload on reconnect only while nothing has arrived yet, so a first load that
                // failed offline is retried. The callback runs off the main thread, so the load
                // is started on the main thread.
                if (dataList.size==0){
                    activity?.runOnUiThread { classificationViewModel.loadAppData() }
                }

            }
        }.also { networkCallback = it })
    }

    override fun onDestroyView() {
        // Unregisters the stored instance and clears the field, so a recreated view registers a
        // fresh callback.
        networkCallback?.let {
            (requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
        networkCallback = null
        super.onDestroyView()
    }

    /**
     * Each call observes a new LiveData tied to the view lifecycle; the result is only printed.
     */
    private fun logClick(id:Int) {
        classificationViewModel.logClickFetch(id).observe(viewLifecycleOwner){
            println(it)
        }
    }


}
