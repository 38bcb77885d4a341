/*
 * Checks the registration fields, registers through UserViewModel and, on success, treats the user
 * as logged in. Both view models are activity-scoped, so the user info and proxy list loaded after
 * registering reach the other screens that share them. The invite code is sent as typed, empty or
 * not.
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
import org.vd.dragon.R
import org.vd.dragon.databinding.FragmentRegisterBinding
import org.vd.dragon.dialog.showLoading
import org.vd.dragon.proxy.ProxyViewModel

/** A new account (username 8-32, password at least 8, email, optional invite code), logged in at once. */
class RegisterFragment : BaseFragment<FragmentRegisterBinding>() {

    override val binding: FragmentRegisterBinding by viewBinding()

    private val userViewModel: UserViewModel by activityViewModels()
    private val proxyViewModel: ProxyViewModel by activityViewModels()

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("注册"))
            .setOnBack {
                findNavController().popBackStack()
            }
        binding.etAccount.hint = language("请输入用户名")
        binding.etPwd.hint = language("请输入密码")
        binding.etEmail.hint = language("请输入邮箱")
        binding.etInvite.hint = language("Please enter the invitation code (optional)")
        binding.btnRegister.text = language("注册")
    }

    override fun initData() {
        binding.btnRegister.setOnClickListener {
            register()
        }
    }

    private fun register() {
        val account = binding.etAccount.text.toString()
        val pwd = binding.etPwd.text.toString()
        val email = binding.etEmail.text.toString()
        // The first rule that fails stops the registration with its own toast.
        val error = when {
            account.isEmpty() -> language("请输入用户名")
            // "user" has 4 characters and stops here; 32 characters pass, while 33 stop at the
            // next rule.
            account.length < 8 -> language("用户名长度不能小于8位")
            account.length > 32 -> language("用户名长度不能大于32位")
            pwd.isEmpty() -> language("请输入密码")
            pwd.length < 8 -> language("密码长度不能小于8位")
            email.isEmpty() -> language("请输入邮箱")
            else -> null
        }
        if (error != null) {
            toast(error)
            return
        }
        val loadingDialog = showLoading()
        // The loading dialog stays until the register result arrives, then closes whichever way it
        // went.
        userViewModel.register(account, pwd, email, binding.etInvite.text.toString()).observe(viewLifecycleOwner) {
            loadingDialog.dismiss()
            if (it.first) {
                // Logged in as after a login: fresh user info and nodes, back to where login was opened.
                userViewModel.refreshUserInfo().observe(viewLifecycleOwner) {
                }
                // The empty observer above is what starts the user info load, since a liveData
                // builder runs only while observed; its result reaches observers of
                // userInfoLiveData, not that callback.
                proxyViewModel.fetchProxyList(true)
                // true makes the pop inclusive, so the login screen itself goes too; if
                // login_fragment is not on the back stack, nothing is popped.
                findNavController().popBackStack(R.id.login_fragment, true)
            } else {
                toast(it.second?.msg.orEmpty())
            }
        }
    }

    override fun initialize() {
    }
}
