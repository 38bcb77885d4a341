/*
 * Shows the user's "mine" screen: a user card built from userViewModel's user info and a menu list
 * built from mineViewModel's menu entries. initView wires the list and click handlers, and
 * initData registers observers before starting mineViewModel.init() and appViewModel.getConfig().
 * Each menu click is dispatched on MineMenu.type to a router, live chat or a browser link from the
 * app config. The user card and the pay entry first pass through checkUserLogin.
 */
package org.vd.dragon.mine

import android.graphics.Color
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.base.MultiItem
import com.aldavio.base.ext.toast
import com.aldavio.base.ext.viewBinding
import java.text.SimpleDateFormat
import org.vd.base.lib.ThreePlatform
import org.vd.base.lib.language
import org.vd.dragon.AppViewModel
import org.vd.dragon.R
import org.vd.dragon.checkUserLogin
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.UserInfo
import org.vd.dragon.databinding.FragmentMineBinding
import org.vd.dragon.login.UserViewModel
import org.vd.dragon.router.NavRouter
import org.vd.dragon.service.LiveChat

class FragmentMine : BaseFragment<FragmentMineBinding>() {

    override val binding by viewBinding<FragmentMineBinding>()
    private val mineViewModel by activityViewModels<MineViewModel>()
    private val userViewModel by activityViewModels<UserViewModel>()
    private val appViewModel by activityViewModels<AppViewModel>()
    /**
     * Lazy so that requireContext() runs only when initView first touches the adapter, after the
     * fragment is attached.
     */
    private val menuAdapter by lazy {
        MineMenuAdapter<Any>(requireContext())
    }
    /**
     * Latest menu list from mineViewModel, kept so that user-info updates can push it to the
     * adapter again; it stays empty until mainMenu first emits.
     */
    private var dataList: List<MultiItem> = emptyList()

    override fun initialize() = Unit

    override fun initView() {
        binding.tvUserTitle.text = language("用户")
        binding.rvMenus.layoutManager = LinearLayoutManager(requireContext())
        binding.rvMenus.adapter = menuAdapter
        // With no item animator, rows rebound after a user-info change redraw in place without
        // change animations.
        binding.rvMenus.itemAnimator = null

        binding.cardUserInfo.setOnClickListener {
            // A false result from checkUserLogin ends the click here, so a guest never reaches the
            // target page.
            if (!checkUserLogin(language("您当前是游客状态，是否需要登录?"))) return@setOnClickListener
            NavRouter.About.set(this)
        }

        menuAdapter.setOnItemClick { item, _ ->
            when ((item as? MineMenu)?.type) {
                MineMenu.TYPE_MODE_CHANGE -> {
                    NavRouter.Mode.changeMode(this)
                }

                MineMenu.TYPE_LANGUAGE_CHANGE -> {
                    NavRouter.Mode.changeLanguage(this)
                }

                MineMenu.TYPE_PAY -> {
                    if (!checkUserLogin(language("您需要先登录，才能成为会员"))) return@setOnItemClick
                    NavRouter.Pay.pay(this)
                }

                MineMenu.TYPE_INVITE -> {
                    NavRouter.Invite.invite(this)
                }

                MineMenu.TYPE_SERVICE_ONLINE -> {
                    LiveChat.start(requireContext())
                }

                MineMenu.TYPE_TG -> {
                    // The callback receives null when no config is available, so the user gets a
                    // toast instead of a browser with no URL.
                    appViewModel.invokeConfig {
                        if (it == null) {
                            toast(language("未获取到配置"))
                            return@invokeConfig
                        }
                        ThreePlatform.openBrowser(
                            requireContext(),
                            it.tg_url,
                            language("打开失败")
                        )
                    }
                }

                MineMenu.TYPE_ABOUT -> {
                    NavRouter.About.about(this)
                }

                MineMenu.TYPE_APP_ROUTE -> {
                    NavRouter.Mine.appRoute(this)
                }
            }
        }
    }

    override fun initData() {
        println("initData")
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // binding is not touched afterwards.
        userViewModel.userInfoLiveData.observe(viewLifecycleOwner) { it: UserInfo ->
            binding.ivUserAvatar.load(R.drawable.mine_user)
            binding.tvUserId.text = "ID:${it.user_id}"
            binding.tvUserLevel.text = it.plan_name
            // The level colour depends on UserConfig.isFreeUser(), not on the plan_name just
            // shown.
            if (UserConfig.isFreeUser()) {
                binding.tvUserLevel.setTextColor(Color.argb(255, 88, 224, 183))
            } else {
                binding.tvUserLevel.setTextColor(Color.argb(255, 249, 217, 94))
            }
            // expired_at is in seconds and format expects milliseconds, so 86400 becomes
            // 86,400,000. It is formatted in the device's default time zone.
            val expireTime = SimpleDateFormat("yyyy-MM-dd")
                .format(it.expired_at * 1000L)
            binding.tvUserExpire.text = "${language("到期时间")}: $expireTime"
            // Pushes the stored menu list again so the rows redraw once user info changes; before
            // mainMenu emits, this passes an empty list.
            menuAdapter.updateData(dataList)
        }
        mineViewModel.mainMenu.observe(viewLifecycleOwner) {
            // Stored before submitting so later user-info updates reuse this same list.
            dataList = it
            menuAdapter.submitList(it)
        }
        // Both observers are registered before these loads are started.
        mineViewModel.init()
        appViewModel.getConfig()
    }
}
