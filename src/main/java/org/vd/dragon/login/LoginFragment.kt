/*
 * Drives a login screen. initView sets up the title bar, masks the password, adds register and
 * forgot-password links, localized labels, and an agreement line whose two clickable spans open
 * policy URLs taken from the app config. initData wires the login button and the eye toggle. login
 * checks the account, the password and the agreement state in that order, shows a loading dialog,
 * then observes the login result on the view lifecycle. On success it starts a proxy-list fetch
 * and pops back; on failure it shows the error message.
 */
package org.vd.dragon.login

import android.graphics.Color
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.toast
import com.aldavio.base.ext.viewBinding
import com.aldavio.base.util.SpannableHelper
import org.vd.base.lib.ThreePlatform
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.AppViewModel
import org.vd.dragon.R
import org.vd.dragon.databinding.FragmentLoginBinding
import org.vd.dragon.dialog.showLoading
import org.vd.dragon.proxy.ProxyViewModel
import org.vd.dragon.router.NavRouter

class LoginFragment : BaseFragment<FragmentLoginBinding>() {

    override val binding: FragmentLoginBinding by viewBinding()

    private val appViewModel: AppViewModel by activityViewModels()

    val userViewModel: UserViewModel by activityViewModels()
    val proxyViewModel: ProxyViewModel by activityViewModels()

    /**
     * Starts false to match the closed-eye icon and PasswordTransformationMethod set in initView;
     * the eye listener flips it and reapplies both, so the icon and the masking stay in step.
     */
    private var showPwd = false

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setOnBack {
                findNavController().popBackStack()
            }

        binding.ivEye.setImageResource(R.drawable.icon_eye_close)
        binding.etPwd.transformationMethod = PasswordTransformationMethod.getInstance()
        binding.tvForgetPwd.setOnClickListener {
            NavRouter.User.forgetPwd(this)
        }
        binding.tvRegister.setOnClickListener {
            NavRouter.User.register(this)
        }

        binding.etAccount.hint = language("请输入用户名")
        binding.etPwd.hint = language("请输入密码")
        binding.btnLogin.text = language("登录")
        binding.tvRegister.text = language("立即注册")
        binding.tvForgetPwd.text = language("忘记密码？")

        binding.tvCheckAgree.movementMethod = LinkMovementMethod.getInstance()
        binding.tvCheckAgree.highlightColor = Color.TRANSPARENT
        // Spans are built in order: lead-in text, a clickable span that opens user_policy,
        // connector text, then a clickable span that opens privacy_policy. Each click requests the
        // config through invokeConfig and shows a toast instead of opening a page when the config
        // is null. The LinkMovementMethod set above is what lets these spans receive taps, and the
        // transparent highlight hides the tap highlight.
        binding.tvCheckAgree.text = SpannableHelper.Builder()
            .text(language("阅读并同意"))
            .text(language("《用户协议》")).click {
                appViewModel.invokeConfig {
                    if (it == null) {
                        toast(language("未获取到配置"))
                        return@invokeConfig
                    }
                    ThreePlatform.openBrowser(
                        requireContext(),
                        it.user_policy,
                        language("打开失败")
                    )
                }
            }
            .text(language("和"))
            .text(language("《隐私政策》")).click {
                appViewModel.invokeConfig {
                    if (it == null) {
                        toast(language("未获取到配置"))
                        return@invokeConfig
                    }
                    ThreePlatform.openBrowser(
                        requireContext(),
                        it.privacy_policy,
                        language("打开失败")
                    )
                }
            }
            .build()
        // isSelected serves as the agreement checkbox. It starts unchecked, each tap on the text
        // flips it, and login stops while it is false.
        binding.tvCheckAgree.isSelected = false
        binding.tvCheckAgree.setOnClickListener {
            binding.tvCheckAgree.isSelected = !binding.tvCheckAgree.isSelected
        }
    }

    override fun initData() {
        binding.btnLogin.setOnClickListener {
            login()
        }
        binding.ivEye.setOnClickListener {
            showPwd = !showPwd
            if (showPwd) {
                binding.ivEye.setImageResource(R.drawable.icon_eye_open)
                binding.etPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                binding.ivEye.setImageResource(R.drawable.icon_eye_close)
                binding.etPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            //光标移到末尾
            if (!TextUtils.isEmpty(binding.etPwd.text)) binding.etPwd.setSelection(binding.etPwd.text.length)
        }
    }

    private fun login() {
        val account = binding.etAccount.text.toString()
        if (account.isEmpty()) {
            toast(language("请输入用户名"))
            return
        }
        val pwd = binding.etPwd.text.toString()
        if (pwd.isEmpty()) {
            toast(language("请输入密码"))
            return
        }
        // Checks stop at the first failure with a toast and a return, so an empty field or an
        // unticked agreement never shows the dialog or sends a request.
        if (!binding.tvCheckAgree.isSelected) {
            toast(language("请阅读并勾选协议"))
            return
        }

        val loadingDialog = showLoading()
        userViewModel.userLogin(
            account, pwd
        ).observe(viewLifecycleOwner) {
            // The dialog is dismissed on every emission of the login result, whether it succeeded
            // or failed. refreshUserInfo is observed with an empty block and is called before the
            // success check.
            loadingDialog.dismiss()
            userViewModel.refreshUserInfo().observe(viewLifecycleOwner) {
            }
            // first is the success flag. On failure, second's msg is shown if present, and a
            // generic localized failure text otherwise.
            if (it.first) {
                // The completion handler is empty, and the screen pops back at once without
                // waiting for the fetch to finish.
                proxyViewModel.fetchProxyList(true).invokeOnCompletion {

                }
                findNavController().popBackStack()
            } else {
                toast(it.second?.msg ?: language("登录失败"))
            }
        }
    }

    /**
     * Nothing is done here; all setup is in initView and initData.
     */
    override fun initialize() {
    }
}
