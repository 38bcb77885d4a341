/*
 * Two separate taps drive the reset: the code button sends only the email to the activity-scoped
 * UserViewModel, and the reset button checks email, code and new password before passing all three
 * on. Neither step checks the other, so a reset can be tried without a code having been requested
 * here. Success pops back; failure toasts the server message or a fallback.
 */
package org.vd.dragon.login

import android.graphics.Color
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.toast
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.databinding.FragmentForgetBinding
import org.vd.dragon.dialog.showLoading

/** Forgotten password: a code is mailed to the account's email, then code and new password reset it. */
class ForgetFragment : BaseFragment<FragmentForgetBinding>() {

    override val binding: FragmentForgetBinding by viewBinding()

    private val userViewModel: UserViewModel by activityViewModels()

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("forget the password"))
            .setOnBack {
                findNavController().popBackStack()
            }
        binding.etEmail.hint = language("请输入邮箱")
        binding.etEmailCode.hint = language("enter the verify code")
        binding.tvGetVerifyCode.text = language("verify code")
        binding.etPwd.hint = language("Please set a new password")
        binding.btnResetPwd.text = language("Retrieve now")
    }

    override fun initData() {
        binding.tvGetVerifyCode.setOnClickListener {
            val email = binding.etEmail.text.toString()
            if (email.isEmpty()) {
                toast(language("请输入邮箱"))
                return@setOnClickListener
            }
            // Only a failure is reported; a sent code gives no toast, and the button stays
            // enabled, so each tap sends another request.
            userViewModel.sendEmailVerify(email).observe(viewLifecycleOwner) {
                if (!it.first) toast(it.second?.msg ?: language("Failed to obtain verification code"))
            }
        }
        binding.btnResetPwd.setOnClickListener {
            reset()
        }
    }

    private fun reset() {
        val email = binding.etEmail.text.toString()
        val code = binding.etEmailCode.text.toString()
        val pwd = binding.etPwd.text.toString()
        // The first failing rule wins: with email and code filled but password "abc", it stops at
        // the length rule. The email's format is not checked, only its presence.
        val error = when {
            email.isEmpty() -> language("请输入邮箱")
            code.isEmpty() -> language("enter the verify code")
            pwd.isEmpty() -> language("Please set a new password")
            pwd.length < 8 -> language("密码长度不能小于8位")
            else -> null
        }
        if (error != null) {
            toast(error)
            return
        }
        val loadingDialog = showLoading()
        // Arguments go in the order email, password, code, unlike the order in which the fields
        // are read.
        userViewModel.forget(email, pwd, code).observe(viewLifecycleOwner) {
            loadingDialog.dismiss()
            if (it.first) {
                findNavController().popBackStack()
            } else {
                toast(it.second?.msg ?: language("Password retrieval failed"))
            }
        }
    }

    override fun initialize() {
    }
}
