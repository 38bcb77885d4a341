/*
 * Drives the home screen: a VPN on/off toggle, a swipeable pager of proxy nodes, live speed and
 * uptime readouts, a membership banner, and dialogs for updates, restricted servers and sharing.
 * Node lists from ProxyViewModel are bound into the pager by bindHomeProxyBanner, which picks the
 * current node and syncs the name label. User swipes come back through onPageSelected, which
 * either accepts a node or steps back off one outside the user's group. Moves the code makes
 * itself set ignoreProxyPageCallback and clear it in a posted runnable, so their page events are
 * not taken for swipes. Connection callbacks from the base class flip the toggle, start or stop
 * the timer and speed polling, and release the switching guard.
 */
package org.vd.dragon.home.navigation

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.aldavio.base.ext.addOnBackPressedCallback
import com.aldavio.base.ext.formatScale
import com.aldavio.base.ext.getKB
import com.aldavio.base.ext.toTime
import com.aldavio.base.ext.toast
import com.aldavio.base.ext.viewBinding
import com.youth.banner.listener.OnPageChangeListener
import com.youth.banner.transformer.ZoomOutPageTransformer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.vd.base.lib.ThreePlatform
import org.vd.base.lib.language
import org.vd.dragon.AppViewModel
import org.vd.dragon.R
import org.vd.dragon.checkUserLogin
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.databinding.FragmentTab1Binding
import org.vd.dragon.dialog.MessageDialogArgs
import org.vd.dragon.dialog.onCancel
import org.vd.dragon.dialog.onDone
import org.vd.dragon.dialog.showLoading
import org.vd.dragon.home.HomeToggle
import org.vd.dragon.home.HomeViewModel
import org.vd.dragon.home.ProxyIconAdapter
import org.vd.dragon.invite.InviteViewModel
import org.vd.dragon.language.LanguageConfig
import org.vd.dragon.login.UserViewModel
import org.vd.dragon.node.NodeLinkGate
import org.vd.dragon.proxy.ProxyViewModel
import org.vd.dragon.router.NavRouter
import org.vd.dragon.util.AppTrafficMonitor
import org.vd.dragon.util.ProxyRunningTimer
import org.vd.dragon.util.SystemShare
import org.vd.dragon.vpn.BaseProxyFragment
import org.vd.dragon.vpn.VPNManager
import org.vd.dragon.vpn.XVPNProxyClient
import sim.v.core.config.ProxyConfig
import sim.v.core.libs.ILogger
import sim.v.core.libs.createLog

class Tab1Fragment : BaseProxyFragment<FragmentTab1Binding>() {
    private val log: ILogger by lazy { createLog() }
    override val binding by viewBinding<FragmentTab1Binding>()
    private val appViewModel by activityViewModels<AppViewModel>()
    private val userViewModel by activityViewModels<UserViewModel>()
    private val homeViewModel by viewModels<HomeViewModel>()
    private val inviteViewModel by viewModels<InviteViewModel>()
    private val proxyViewModel: ProxyViewModel by activityViewModels<ProxyViewModel>()
    /**
     * Set while the code moves the pager itself, so onPageSelected ignores those moves. It is
     * cleared in a runnable posted to the pager, not right away, so it still covers page events
     * delivered during the current message.
     */
    private var ignoreProxyPageCallback = false
    /**
     * Set when freeDialog shows its dialog. It is cleared on cancel, or on a done that passes the
     * login check. While it is set, freeDialog shows nothing.
     */
    private var msgDialog: MessageDialogArgs? = null
    /**
     * Node last chosen by a swipe or by bindHomeProxyBanner. The toggle reads its groups to decide
     * whether a free user may connect.
     */
    private var selectData: ProxyListData? = null
    /**
     * Polling coroutine from startHomeStats. While it is active, the trafficMonitor callback
     * leaves the speed labels alone.
     */
    private var statsJob: Job? = null
    private val TAG = "HomeFragment"
    /**
     * Guards against overlapping toggles. It is set when a toggle starts and cleared when the
     * toggle fails or a connection callback reaches toggleUI. After onConnected it is held for
     * another 2000 ms.
     */
    val switching = AtomicBoolean(false)
    /**
     * Text key of the last node list given to the pager, compared so that an identical list does
     * not rebuild the adapter.
     */
    private var lastHomeProxyBannerSignature: String = ""
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Secondary speed source: it writes the labels only when no polling job is active, and drops
     * updates once the fragment has no view.
     */
    private val trafficMonitor =
        AppTrafficMonitor(callback = { down, up ->
            if (!isAdded || view == null) return@AppTrafficMonitor
            if (statsJob?.isActive != true) {
                binding.tvDownloadSpeed.text = down
                binding.tvUpSpeed.text = up
            }
        })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers a connection that is already up when the view is built, so speeds appear without
        // waiting for a state change.
        if (XVPNProxyClient.isConnected()) startHomeStats()
        // A back press on this screen finishes the whole activity rather than popping the
        // fragment.
        addOnBackPressedCallback(this, true, viewLifecycleOwner) {
            requireActivity().finish()
        }
    }

    override fun initialize() {
        super.initialize()
        homeViewModel.checkDeviceToken().observe(viewLifecycleOwner, ::deviceTokenHandler)
        menuShow()
        registerNetworkCallback()
        // The proxy list and the notice check wait until init reports success. A failure only
        // shows its message, so nothing is fetched until a later init succeeds, such as the one
        // the network callback starts when the list is empty.
        userViewModel.init().observe(viewLifecycleOwner) {
            if (!it.first) {
                toast(it.second?.msg.orEmpty())
            }
            if (it.first) {
                proxyViewModel.fetchProxyList()
                homeViewModel.checkAppNotice().observe(
                    viewLifecycleOwner, {
                        appNoticeHandler(this, it)
                    },
                )
            }
        }
        // Runs right away, regardless of the init result above.
        proxyViewModel.firstLoad()
    }

    override fun initView() {
        binding.tvBannerText.text = language("获得VIP会员")
        binding.tvBannerText2.text = language("升级到VIP会员可以享受更多功能")
        binding.tvMenuBottom.text = language("向右滑动试试")
        binding.tvMenuTop.text = language("初来乍到不知道玩什么")

        binding.statusBar.setBackgroundColor(Color.WHITE)
        // The callback receives only nodes that passed the group check in onPageSelected. It
        // stores the node, relabels it and reports the change to ProxyViewModel.
        initProxyIconPage {
            if (it != null) {                   //用户滑动时，切换代理
                selectData = it
                updateProxyName(it)
                proxyViewModel.homeChangeProxySuccess(it)
            }
        }
        binding.llSearch.setOnClickListener {
            NavRouter.Search.preSearch(this)
        }
        binding.ivShare.setOnClickListener {
            shareInviteUrl()
        }
        binding.ivBannerBg.setOnClickListener {
            if (!checkUserLogin(this, language("您当前是游客状态，是否需要登录?"))) {
                return@setOnClickListener
            }
            NavRouter.Pay.pay(this)
        }
        homeToggle = HomeToggle(binding.includeHomeToggle)
        homeToggle.onToggleListener { open ->
            if (switching.get()) return@onToggleListener
            // Deferred so each branch below can decide whether to connect at all. It marks
            // switching, awaits XVPNProxyClient.toggle, and on failure clears the guard, shows the
            // message and resets the toggle to the real connection state. On success, switching
            // stays set until a connection callback clears it.
            val toggle = {
                viewLifecycleOwner.lifecycleScope.launch {
                    switching.set(true)
                    XVPNProxyClient.toggle(requireActivity()).let { (res, msg) ->
                        if (!res) {
                            switching.set(false)
                            toast(language(msg))
                            homeToggle.toggle(XVPNProxyClient.isConnected())
                        }
                    }
                }
            }
            when {
                //免费用户且未连接
                UserConfig.isFreeUser() && !XVPNProxyClient.isConnected() -> {
                    // A free user who is not connected may only start on nodes whose groups
                    // contain "free". A null selectData is logged and the toggle proceeds anyway.
                    // A connected free user falls to the else branch, so switching off is never
                    // blocked.
                    selectData?.run {
                        if (!groups.contains("free")) {
                            //不是免费服务器
                            freeDialog()
                            // Snaps the toggle back to off, because no connection is attempted.
                            homeToggle.toggle(false)
                        } else {
                            //是免费服务器
                            appViewModel.functionCalled.postValue(true)
                            // togglePlayAd calls its callback at once, so the toggle runs
                            // immediately after functionCalled is posted.
                            togglePlayAd { toggle() }
                        }
                    } ?: run {
                        Log.w(TAG, "selectData error")
                        toggle()
                    }
                }

                else -> toggle()
            }
        }
        homeToggle.init()
        val isConnected = XVPNProxyClient.isConnected()
        // Matches the toggle to the live connection state each time the view is built.
        homeToggle.toggle(isConnected)
        binding.ivProxyBg.setOnClickListener {
            NavRouter.Proxy.list(this)
        }
        ProxyRunningTimer.binding(viewLifecycleOwner)

        XVPNProxyClient.messageLiveData.observe(viewLifecycleOwner) {
            // Blank messages are skipped; other messages are localized before the toast.
            if (!it.isNullOrBlank()) {
                toast(language(it))
            }
        }
    }

    override fun initData() {
        super.initData()
        // Rebuilds the banner on every user info change. Free users get the upgrade prompt; other
        // users see their plan name and expiry date.
        userViewModel.userInfoLiveData.observe(viewLifecycleOwner) {
            when {
                UserConfig.isFreeUser() -> {
                    binding.ivBannerBg.background =
                        ContextCompat.getDrawable(requireContext(), R.drawable.home_banner_normal)
                    binding.tvBannerText.text = language("获得VIP会员")
                    binding.tvBannerText2.text = language("升级到VIP会员可以享受更多功能")
                }

                else -> {
                    //到期时间
                    binding.ivBannerBg.background =
                        ContextCompat.getDrawable(requireContext(), R.drawable.home_banner_vip)
                    binding.tvBannerText.text = it.plan_name
                    // The code treats expired_at as seconds: multiplying by 1000 gives the
                    // millisecond value that SimpleDateFormat formats as year-month-day.
                    val str = java.text.SimpleDateFormat("yyyy-MM-dd").format(it.expired_at * 1000L)
                    binding.tvBannerText2.text = language("到期时间") + ": " + str
                }
            }
        }

        ProxyRunningTimer.onListener {
            // Each timer tick is turned into the connection-time label by toTime.
            binding.tvConnectTime.text = toTime(it)
        }
        // Passing the same value as fallback means a null selection falls through to the pager's
        // current item.
        proxyViewModel.currentProxyLiveData.observe(viewLifecycleOwner) { selectedProxy ->
            updateProxyName(selected = selectedProxy, fallback = selectedProxy)
        }
        proxyViewModel.proxyIndex.observe(viewLifecycleOwner) { index ->
            syncBannerToIndex(index, proxyViewModel.currentProxyLiveData.value)
        }
        proxyViewModel.homeProxyNodeList.observe(viewLifecycleOwner) { list ->
            if (list.isEmpty()) return@observe
            bindHomeProxyBanner(list)
        }
        homeViewModel.checkAppUpdate().observe(viewLifecycleOwner) { it ->
            if (it.first) {
                // Forced and optional updates differ only in title, cancel label and error text.
                // Both open download_url in a browser when confirmed.
                if (it.second?.force == true) {
                    MessageDialogArgs(
                        title = language("强更版本"),
                        content = "",
                        done = language("下载"),
                        cancel = "cancel",
                    ).let { args ->
                        NavRouter.Dialog.message(this, args).onDone {
                            ThreePlatform.openBrowser(
                                requireContext(),
                                it.second?.download_url.orEmpty(),
                                language("下载失败"),
                            )
                        }
                    }
                } else {
                    MessageDialogArgs(
                        title = language("发现新版本"),
                        content = "",
                        done = language("下载"),
                        cancel = language("再想想"),
                    ).let { args ->
                        NavRouter.Dialog.message(this, args).onDone {
                            ThreePlatform.openBrowser(
                                requireContext(),
                                it.second?.download_url.orEmpty(),
                                "download error",
                            )
                        }
                    }
                }
            }
        }
        appViewModel.getConfig()
        // Checked once here against the user info held in UserConfig at this moment, not again on
        // later user info changes.
        dateEndDialog()
    }

    // 会员到期日(三天后)
    private fun dateEndDialog() {
        // Hidden by default, so the warning shows only for a non-free user whose expiry is between
        // 1 ms and three days away.
        binding.tvBannerText3.visibility = View.GONE
        if (!UserConfig.isFreeUser()) {
            // With no user info the value is 0, which lies in the past and never triggers the
            // warning.
            val targetTimestamp = UserConfig.userInfo?.expired_at?.times(1000) ?: 0L
            if (isExpiringInThreeDays(targetTimestamp)) {
                binding.tvBannerText3.visibility = View.VISIBLE
                binding.tvBannerText3.text = language("VIP即将到期，请及时续费")
            }
        }
    }

    private fun togglePlayAd(onEnd: () -> Unit) {
        // Calls onEnd immediately and does nothing else.
        onEnd()
    }

    private fun freeDialog() {
        // Only one such dialog exists at a time: while msgDialog is set, further calls do nothing.
        if (msgDialog == null) {
            msgDialog = MessageDialogArgs(
                title = language("温馨提示"),
                content = language(
                    "请购买或续费后体验畅快感受，如果您刚购买完请耐心等耐，会员会在1分钟内到账",
                    LanguageConfig.PROXIES_BUY_MESSAGE,
                ),
                done = language("购买"),
                cancel = language("取消"),
            )
            NavRouter.Dialog.message(this, msgDialog!!)
                .onDone {
                    if (!checkUserLogin(this, language("您需要先登录，才能成为会员"))) {
                        return@onDone
                    }
                    msgDialog = null
                    NavRouter.Pay.pay(this)
                }.onCancel {
                    msgDialog = null
                }
        }
    }

    private fun shareInviteUrl() {
        // The loading dialog is dismissed in the observer. The first invite code's URL is shared,
        // and a missing URL shows a failure toast instead.
        val loading = showLoading(this)
        inviteViewModel.inviteFetch().observe(viewLifecycleOwner) { (_, it) ->
            loading.dismiss()
            val url = it?.codes?.firstOrNull()?.url.orEmpty()
            if (url.isEmpty()) {
                toast(language("分享失败"))
                return@observe
            }
            SystemShare.shareText(requireContext(), url, language("邀请好友"))
        }
    }

    override fun onConnected() {
        // Skipped once the fragment has no view, since binding access would fail.
        if (!isAdded || view == null) return
        toggleUI(true)
        // toggleUI has just cleared switching. Setting it again blocks toggle taps for 2000 ms
        // after connecting.
        switching.set(true)
        binding.root.postDelayed({
            switching.set(false)
        }, 2000)

        ProxyRunningTimer.start(viewLifecycleOwner)
        startHomeStats()
    }

    override fun onConnecting() {
        if (!isAdded || view == null) return
        // The timer and polling start while still connecting. The polling loop runs only while
        // isConnected is true, so it may end at once; onConnected then starts it again because the
        // job is no longer active.
        ProxyRunningTimer.start(viewLifecycleOwner)
        startHomeStats()
    }

    override fun onDisconnected() {
        if (!isAdded || view == null) return
        toggleUI(false)
        ProxyRunningTimer.stop()
        stopHomeStats()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops polling and the monitor, and unregisters the network callback so it does not
        // outlive this view.
        stopHomeStats()
        networkCallback?.let {
            (requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
        networkCallback = null
    }

    override fun onStatistics(curDownByte: Long, curUpByte: Long) {
        // Negative counters are ignored, and the previous labels stay.
        if (!isAdded || view == null || curDownByte < 0 || curUpByte < 0) return
        binding.tvDownloadSpeed.text = formatSpeed(curDownByte)
        binding.tvUpSpeed.text = formatSpeed(curUpByte)
    }

    private fun startHomeStats() {
        // The monitor is started on every call, but only one polling job runs at a time.
        trafficMonitor.start()
        if (statsJob?.isActive == true) return
        statsJob = viewLifecycleOwner.lifecycleScope.launch {
            // Polls every 500 ms until the client reports disconnected or the view lifecycle scope
            // is cancelled. Each result is dropped if the view is gone by the time it arrives.
            while (XVPNProxyClient.isConnected()) {
                VPNManager.sharedManager().getStatistics { down, up, _, _ ->
                    if (!isAdded || view == null) return@getStatistics
                    binding.tvDownloadSpeed.text = formatSpeed(down)
                    binding.tvUpSpeed.text = formatSpeed(up)
                }
                kotlinx.coroutines.delay(500)
            }
        }
    }

    private fun stopHomeStats() {
        // Cancelling and nulling the job means a later startHomeStats launches a fresh one.
        statsJob?.cancel()
        statsJob = null
        trafficMonitor.stop()
    }

    private fun formatSpeed(bytes: Long): String {
        // Values above 100.getKB() bytes are shown in MB, all others in KB, both formatted at
        // scale 2. For example, 2097152 bytes gives 2097152 / 1024 / 1024 = 2.0 before the MB/s
        // suffix is added.
        return if (bytes > 100.getKB()) {
            formatScale(bytes / 1024F / 1024F, 2) + "MB/s"
        } else {
            formatScale(bytes / 1024F, 2) + "KB/s"
        }
    }

    private fun isExpiringInThreeDays(targetTimestamp: Long): Boolean {
        // Three days is 259,200,000 ms. The range starts at 1, so an expiry that has already
        // passed (a difference of zero or less) is excluded. An expiry two days ahead gives about
        // 172,800,000, which is in range.
        val threeDaysInMillis = 3 * 24 * 60 * 60 * 1000L
        val currentTime = System.currentTimeMillis()
        val timeDifference = targetTimestamp - currentTime
        return timeDifference in 1..threeDaysInMillis
    }

    private fun toggleUI(isOpen: Boolean) {
        // Returns early if initView has not yet set homeToggle, because reading an uninitialized
        // lateinit would throw. Clearing switching afterwards ends the guard set when a toggle
        // started.
        if (!::homeToggle.isInitialized || !isAdded || view == null) return
        homeToggle.toggle(isOpen)
        switching.set(false)
    }

    lateinit var homeToggle: HomeToggle
    //首次启动时显示引导菜单
    fun menuShow() {
        val ivMenuBg = binding.ivMenuBg
        val ivMenuMid = binding.ivMenuMid
        val tvMenuTop = binding.tvMenuTop
        val tvMenuBottom = binding.tvMenuBottom
        // All four guide views show or hide together. The decision rests on a stored flag that
        // reads true until setFirstLaunch stores false.
        if (isFirstLaunch(requireContext())) {
            ivMenuBg.visibility = View.VISIBLE
            ivMenuMid.visibility = View.VISIBLE
            tvMenuTop.visibility = View.VISIBLE
            tvMenuBottom.visibility = View.VISIBLE
        } else {
            ivMenuBg.visibility = View.GONE
            ivMenuMid.visibility = View.GONE
            tvMenuTop.visibility = View.GONE
            tvMenuBottom.visibility = View.GONE
        }
    }

    private fun registerNetworkCallback() {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Registered with each view and unregistered in onDestroyView.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                println( "网络已连接")
                // Refetches only when no proxies are stored. The observer uses the fragment itself
                // as lifecycle owner, so it is tied to the fragment rather than to this view.
                if (ProxyConfig.getProxyList().isEmpty()) {
                    // init() makes the session only while observed (on the main thread); the list
                    // waits for it, as in initialize, or its call would find no login.
                    activity?.runOnUiThread {
                        userViewModel.init().observe(this@Tab1Fragment) { if (it.first) proxyViewModel.fetchProxyList() }
                    }
                }
            }

            override fun onLost(network: Network) {
                println( "网络已断开")
            }
        }.also { networkCallback = it })
    }

    override fun defaultVPNMode() = false
    override fun openListenerStatistics() = true

    private fun initProxyIconPage(onSelected: (ProxyListData) -> Unit) {
        val banner = binding.vpProxyIcon
        // Manual swiping only, shown as a gallery with a zoom-out page transform.
        banner.isAutoLoop(false)
        banner.setBannerGalleryEffect(50, 7)
        banner.setPageTransformer(ZoomOutPageTransformer())

        banner.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                if (ignoreProxyPageCallback) return
                val data = banner.adapter.getData(position) as? ProxyListData
                // A user with no info counts as group "free". A node is allowed when its groups
                // contain the user's group.
                val groupName = UserConfig.userInfo?.group_name ?: "free"
                if (data != null) {
                    if (data.groups.contains(groupName)) {
                        //是免费服务器
                        updateProxyName(data)
                        onSelected(data)
                    } else {
                        //不是免费服务器
                        if (position > 0) {
                            ignoreProxyPageCallback = true
                            binding.vpProxyIcon.setCurrentItem(position - 1, true)
                            binding.vpProxyIcon.post { ignoreProxyPageCallback = false }
                        }
                        freeDialog()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun bindHomeProxyBanner(nodes: List<ProxyListData>) {
        // The flag covers the whole rebind and is cleared in a post at the end, so the adapter
        // swap and setCurrentItem below are not taken for swipes.
        ignoreProxyPageCallback = true
        // The signature joins each node's ref, url, name, icon, server and port. A list with the
        // same signature and the same adapter item count keeps the current adapter.
        val signature = nodes.joinToString(separator = "\u0001") {
            "${it.ref.orEmpty()}|${it.url}|${it.name}|${it.icon}|${it.server}|${it.port}"
        }
        val unchangedAdapter = signature == lastHomeProxyBannerSignature &&
            binding.vpProxyIcon.adapter?.itemCount == nodes.size
        if (!unchangedAdapter) {
            lastHomeProxyBannerSignature = signature
            binding.vpProxyIcon.setAdapter(ProxyIconAdapter(nodes))
        }

        val current = proxyViewModel.currentProxyLiveData.value
        // The current node is matched by ref first, then by non-blank url, then by name plus
        // server plus port, and last by any node flagged isSelect. For example, a refreshed list
        // with new refs can still match on url.
        val targetByRef = current?.ref
            ?.takeIf { it.isNotBlank() }
            ?.let { nodes.firstOrNull { item -> item.ref == it } }
        val targetByUrl = current?.let { currentNode ->
            nodes.firstOrNull {
                it.url == currentNode.url && !it.url.isNullOrBlank()
            }
        }
        val targetByServer = current?.let { currentNode ->
            nodes.firstOrNull {
                it.name == currentNode.name &&
                    it.server == currentNode.server &&
                    it.port == currentNode.port
            }
        }
        val target = targetByRef
            ?: targetByUrl
            ?: targetByServer
            ?: nodes.firstOrNull { it.isSelect }

        // indexOf returns the position of the first node equal to target, which is the page to
        // show.
        val targetIndex = target?.let { nodes.indexOf(it) } ?: -1
        if (targetIndex >= 0 && target != null) {
            selectData = target
            // setCurrentURI is called only for nodes that NodeLinkGate.shouldResolve rejects and
            // that have a non-blank url.
            if (!NodeLinkGate.shouldResolve(target)) {
                target.url
                    ?.takeIf { it.isNotBlank() }
                    ?.let { VPNManager.sharedManager().setCurrentURI(it) }
            }
            // Jumps without animation, and only when the page actually differs.
            if (binding.vpProxyIcon.currentItem != targetIndex) {
                binding.vpProxyIcon.setCurrentItem(targetIndex, false)
            }
            updateProxyName(selected = target, fallback = target)
        } else {
            // With no match, the pager page and selectData stay unchanged. The label shows the
            // current node, or the pager's item if there is no current node.
            current?.takeIf { !NodeLinkGate.shouldResolve(it) }
                ?.url
                ?.takeIf { it.isNotBlank() }
                ?.let { VPNManager.sharedManager().setCurrentURI(it) }
            updateProxyName(fallback = current)
        }
        binding.vpProxyIcon.post { ignoreProxyPageCallback = false }
    }

    private fun syncBannerToIndex(index: Int, selected: ProxyListData?) {
        // Out-of-range indexes are ignored, and so is any index while no adapter is set, since the
        // count is then 0.
        if (index < 0 || index >= (binding.vpProxyIcon.adapter?.itemCount ?: 0)) return
        // Already on that page, so only the label needs refreshing.
        if (binding.vpProxyIcon.currentItem == index) {
            updateProxyName(selected = selected, fallback = selected)
            return
        }
        ignoreProxyPageCallback = true
        binding.vpProxyIcon.setCurrentItem(index, false)
        updateProxyName(selected = selected, fallback = selected)
        binding.vpProxyIcon.post { ignoreProxyPageCallback = false }
    }

    private fun updateProxyName(
        selected: ProxyListData? = null,
        fallback: ProxyListData? = null,
    ) {
        // runCatching turns any failure while reading the pager's current item into null.
        val pagerSelected = runCatching {
            binding.vpProxyIcon.adapter.getData(binding.vpProxyIcon.currentItem) as? ProxyListData
        }.getOrNull()
        // The label source is selected first, then fallback, then the pager's current item. An
        // empty name shows the localized placeholder.
        val displayNode = selected ?: fallback ?: pagerSelected
        val name = displayNode?.name.orEmpty().ifEmpty { language("未选中节点") }
        // setText is skipped when the label already holds this name.
        if (binding.tvProxyName.text?.toString() != name) {
            binding.tvProxyName.text = name
        }
    }
}

fun isFirstLaunch(context: Context): Boolean {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    // A missing key reads as true, so a fresh install counts as a first launch.
    return sharedPreferences.getBoolean("isFirstLaunch_home_menu", true)
}

fun setFirstLaunch(context: Context, isFirst: Boolean) {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    // apply() writes asynchronously, to the same key that isFirstLaunch reads.
    sharedPreferences.edit().apply {
        putBoolean("isFirstLaunch_home_menu", isFirst)
        apply()
    }
}
