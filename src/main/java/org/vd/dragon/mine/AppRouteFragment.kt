/*
 * Shows a screen where each installed app is marked as going through the VPN or connecting
 * directly, with a route filter, a search box and a save button. Clicks, row toggles and search
 * text are forwarded to AppRouteViewModel, which owns all routing state. Its state LiveData is
 * drawn by render, and its notice LiveData becomes one toast per token. The title-bar back and the
 * system back both go through confirmLeave, which asks for confirmation while the view model
 * reports unsaved changes. The screen refreshes on every resume.
 */
package org.vd.dragon.mine

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.ViewBindingDelegate
import com.aldavio.base.ext.toast
import org.vd.base.lib.language
import org.vd.base.lib.languageFormat
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.R
import org.vd.dragon.databinding.FragmentAppRouteBinding
import org.vd.dragon.dialog.MessageDialogArgs
import org.vd.dragon.dialog.onDone
import org.vd.dragon.router.NavRouter

class AppRouteFragment : BaseFragment<FragmentAppRouteBinding>() {

    override val binding by ViewBindingDelegate(
        { requireContext() },
        { viewLifecycleOwner.lifecycle },
        { FragmentAppRouteBinding.inflate(it) }
    )

    private val viewModel by viewModels<AppRouteViewModel>()
    /**
     * Created lazily on first access. Each row toggle hands the item and its chosen route straight
     * to viewModel.setVpn, so the adapter keeps no routing decision of its own.
     */
    private val adapter by lazy { AppRouteAdapter { item, useVpn -> viewModel.setVpn(item, useVpn) } }

    // Token of the last notice already shown, so each notice is toasted only once.
    private var shownNotice = 0L
    /**
     * Starts true, so the tip body is visible on first display. The value lives only in this
     * fragment instance and is flipped by taps on the tip title row.
     */
    private var tipExpanded = true

    /**
     * Enabled from the start, so every system back press goes through confirmLeave until leave
     * turns it off.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = confirmLeave()
    }

    override fun initialize() = Unit

    override fun initView() {
        // Registered with viewLifecycleOwner, so the callback is dropped together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("指定APP分流"))
            .setOnBack { confirmLeave() }

        binding.tvHeader.text = language("你可以自定义每个应用的网络路径。选择哪些应用走 VPN，哪些应用直连，在隐私、安全与本地访问之间取得更好的平衡。")
        binding.tvVpnTitle.text = language("走 VPN")
        binding.tvVpnSub.text = language("通过 DragonVPN 连接")
        binding.tvDirectTitle.text = language("直连")
        binding.tvDirectSub.text = language("不使用 VPN，直接访问")
        binding.etSearch.hint = language("搜索应用名称（如 YouTube、Chrome...）")
        binding.tvTipTitle.text = language("安全与兼容性提示")
        binding.tvTipBody.text = language("部分银行、支付类应用建议选择直连，以确保正常使用。如遇应用异常，可尝试切换路由方式。")
        binding.btnSave.text = language("保存规则")
        binding.btnPermission.text = language("去设置")
        // Brings the tip body and arrow in line with the starting tipExpanded value.
        renderTip()

        // The cards only change the filter in the view model; their highlighted look comes back
        // through render.
        binding.cardVpn.setOnClickListener { viewModel.setFilter(true) }
        binding.cardDirect.setOnClickListener { viewModel.setFilter(false) }
        binding.tipTitleRow.setOnClickListener {
            tipExpanded = !tipExpanded
            renderTip()
        }
        binding.btnSave.setOnClickListener { viewModel.save() }
        binding.btnPermission.setOnClickListener { openAppSettings() }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Sends the whole current text on every edit, and null text becomes an empty
                // query.
                viewModel.setQuery(s?.toString().orEmpty())
            }
        })

        binding.rvApps.layoutManager = LinearLayoutManager(requireContext())
        binding.rvApps.adapter = adapter
        // With no item animator, rows resubmitted on each state change update without change
        // animations.
        binding.rvApps.itemAnimator = null
    }

    override fun initData() {
        viewModel.state.observe(viewLifecycleOwner, ::render)
        viewModel.notice.observe(viewLifecycleOwner) { event ->
            val item = event ?: return@observe
            // LiveData hands its last value to a newly attached observer, so comparing tokens
            // keeps an already shown notice from toasting again. A notice whose token equals the
            // starting value 0 is treated as already shown.
            if (item.token == shownNotice) return@observe
            shownNotice = item.token
            val text = when (item.kind) {
                AppRouteNoticeKind.Applied -> language("规则已生效")
                AppRouteNoticeKind.Pending -> language("将在下次连接 VPN 时生效")
                AppRouteNoticeKind.Failed -> language("规则保存失败，已恢复上次的设置")
            }
            toast(text)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the screen, including after coming back from the system app
        // settings page.
        viewModel.refresh()
    }

    /**
     * Both cards mirror ui.filterVpn. For example, when it is true, the VPN card uses the on
     * background, a white title, the green subtitle and the checked mark, and the direct card gets
     * the opposite set.
     */
    fun render(ui: AppRouteUi) {
        val vpn = ui.filterVpn
        binding.cardVpn.setBackgroundResource(if (vpn) R.drawable.bg_app_route_card_on else R.drawable.bg_app_route_card_off)
        binding.cardDirect.setBackgroundResource(if (vpn) R.drawable.bg_app_route_card_off else R.drawable.bg_app_route_card_on)

        val title = requireContext().getColor(R.color.white)
        val dark = requireContext().getColor(R.color.app_route_text)
        val gray = requireContext().getColor(R.color.app_route_sub)
        val green = requireContext().getColor(R.color.app_route_on_sub)
        binding.tvVpnTitle.setTextColor(if (vpn) title else dark)
        binding.tvVpnSub.setTextColor(if (vpn) green else gray)
        binding.tvDirectTitle.setTextColor(if (vpn) dark else title)
        binding.tvDirectSub.setTextColor(if (vpn) gray else green)
        binding.ivVpnMark.setImageResource(if (vpn) R.drawable.ic_route_checked else R.drawable.ic_route_unchecked)
        binding.ivDirectMark.setImageResource(if (vpn) R.drawable.ic_route_unchecked else R.drawable.ic_route_checked)

        adapter.submit(ui.rows, ui.saving)
        binding.progress.isVisible = ui.loading
        binding.rvApps.isVisible = !ui.loading

        // The empty text shows only once loading has finished with no rows. Its message is chosen
        // in order: blocked permission, then no apps at all, then a non-blank query with no match,
        // and otherwise an empty group.
        val empty = !ui.loading && ui.rows.isEmpty()
        binding.tvEmpty.isVisible = empty
        binding.tvEmpty.text = when {
            ui.permissionBlocked -> language("无法读取已安装应用，请在系统设置中允许查看应用列表")
            !ui.hasApps -> language("没有可分流的应用")
            !ui.queryBlank -> language("没有匹配的应用")
            else -> language("这个分组里还没有应用")
        }
        // The settings button appears only on the empty screen caused by the blocked app-list
        // permission.
        binding.btnPermission.isVisible = empty && ui.permissionBlocked

        binding.tvCount.text = languageFormat("VPN %1\$d 个 | 直连 %2\$d 个", ui.vpnCount, ui.directCount)
        // The total is the sum of both counts, so 3 VPN apps and 5 direct apps show 8.
        binding.tvTotal.text = languageFormat("共 %d 个应用已设置", ui.vpnCount + ui.directCount)
        // Disabled while saving, so a second tap cannot start another save before the first one
        // finishes.
        binding.btnSave.isEnabled = ui.dirty && !ui.saving
        binding.btnSave.text = language(if (ui.saving) "保存中" else "保存规则")
    }

    private fun renderTip() {
        binding.tvTipBody.isVisible = tipExpanded
        // The arrow points sideways when collapsed and is turned 90 degrees when the body is
        // shown.
        binding.ivTipArrow.rotation = if (tipExpanded) 90f else 0f
    }

    private fun confirmLeave() {
        // With nothing unsaved, the screen closes at once without a dialog.
        if (!viewModel.isDirty()) {
            leave()
            return
        }
        onDone(
            NavRouter.Dialog.message(
                this,
                MessageDialogArgs(
                    title = language("温馨提示"),
                    content = language("修改尚未保存，确定离开？"),
                    done = language("离开"),
                    cancel = language("继续编辑"),
                )
            )
        ) {
            // leave runs only from the dialog's done callback; choosing to keep editing leaves the
            // screen open.
            leave()
        }
    }

    private fun leave() {
        // Turned off before popping, so a back press arriving during the exit is not sent to
        // confirmLeave again.
        backCallback.isEnabled = false
        findNavController().popBackStack()
    }

    private fun openAppSettings() {
        // Opens the system details page for this app's own package, where the app-list permission
        // can be changed.
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${requireContext().packageName}")
            )
        )
    }
}
