/*
 * Shows the invite screen: it fetches invite stats from InviteViewModel, fills in the counters,
 * keeps the first invite code's URL in link and draws it as a QR code. The copy and save-to-album
 * handlers set up in initView read link only when tapped, so before the fetch succeeds they work
 * with the empty default.
 */
package org.vd.dragon.invite

import android.graphics.Color
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.dp
import com.aldavio.base.ext.toast
import com.aldavio.base.ext.viewBinding
import com.aldavio.base.util.CopyUtils
import kotlinx.coroutines.launch
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.R
import org.vd.dragon.databinding.FragmentInviteBinding
import org.vd.dragon.router.NavRouter
import org.vd.dragon.utils.canSaveToAlbum
import org.vd.dragon.utils.saveToAlbum
import org.vd.dragon.utils.ZXingUtil

class FragmentInvite : BaseFragment<FragmentInviteBinding>() {

    override val binding: FragmentInviteBinding by viewBinding()

    private val mInviteViewModel: InviteViewModel by viewModels()

    override fun initialize() {
    }

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("邀请好友"))
            .setOnBack { findNavController().popBackStack() }

        binding.tvInviteRecord.setOnClickListener {
            NavRouter.Invite.inviteRecord(this)
        }
        // Both the text and the icon copy buttons use this. link is read at tap time, so it copies
        // whatever the last successful fetch stored.
        val copyClick = {
            CopyUtils.copy(requireContext(), link)
            toast(language("复制成功"))
        }
        binding.tvCopy.setOnClickListener { copyClick() }
        binding.ivCopy.setOnClickListener { copyClick() }

        binding.tvCancel.setOnClickListener { findNavController().popBackStack() }

        // Renders the invite QR code and saves it to the album
        val click :()->Unit = {
           viewLifecycleOwner.lifecycleScope.launch {
               // When canSaveToAlbum is false, no bitmap is made and the user is told to take a
               // screenshot instead.
               if (canSaveToAlbum()){
                   try {
                       // The bitmap is made again instead of being taken from ivQrCode, with the
                       // same 100dp size and launcher-icon overlay as the one on screen.
                       val bitmap= ZXingUtil.createQRCode(requireContext(), link, 100.dp, 100.dp, R.mipmap.ic_launcher)
                       if (bitmap != null){
                           // The millisecond timestamp gives each save its own file name, so
                           // repeated taps write new files. A null result counts as a failure.
                           val result= bitmap.saveToAlbum(requireContext(), "dragon_invite_${System.currentTimeMillis()}.jpg", "Dragon")
                           if (result != null){
                               toast(language("图片已保存到相册"))
                           }else{
                               toast(language("保存失败,请截图保存!"))
                           }
                       }

                   }catch (e: Throwable){
                       toast(language("保存失败,请截图保存!"))
                   }

               }else{
                   toast(language("当前系统版本请截图保存"))
               }
           }
        }

        binding.tvSaveAlbum.setOnClickListener { click() }
        binding.ivSaveAlbum.setOnClickListener { click() }
    }

    /**
     * Stays empty until inviteFetch succeeds. It is written in initData and read by the click
     * lambdas from initView.
     */
    private var link: String = ""

    override fun initData() {
        binding.tvMainTitle.text = language("DRAGON免费vpn，速度快稳定")
        binding.tvSubTitle.text = language("不限设备，不限流量")
        binding.tvInviteRecord.text = "${language("邀请人数")} >"
        binding.tvCopy.text = language("复制")
        binding.tvSaveAlbum.text = language("保存到相册")
        binding.tvCancel.text = language("取消")

        // first is the success flag and second is the payload. On failure nothing on screen
        // changes, and missing counts show as 0.
        mInviteViewModel.inviteFetch().observe(viewLifecycleOwner) {
            if (it.first) {
                binding.tvInviteNumber.text = "${it.second?.invite_user ?: 0}"
                binding.tvInviteTime.text =
                    "${language("奖励总时长")}:${it.second?.grant_reward ?: 0} ${language("小时")}"
                // Only the first invite code is used. With no codes or no url, link stays empty.
                val code = it.second?.codes?.firstOrNull()
                link = code?.url ?: ""
                // QR drawing runs in the view lifecycle scope, so it is cancelled together with
                // the view.
                viewLifecycleOwner.lifecycleScope.launch {
                    val bitmap = ZXingUtil.createQRCode(
                        requireContext(),
                        link,
                        100.dp, 100.dp, R.mipmap.ic_launcher
                    )
                    if (bitmap != null) {
                        binding.ivQrCode.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }
}
