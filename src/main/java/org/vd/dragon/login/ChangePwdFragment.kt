/*
 * Validates the three fields on save, then sends the old and new password through the
 * activity-scoped UserViewModel while a loading dialog shows. Success returns to the previous
 * screen; failure keeps the screen open with the server message or a fallback toast.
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
import org.vd.dragon.databinding.FragmentChangePwdBinding
import org.vd.dragon.dialog.showLoading

/** Changes the signed-in account's password: the old one, then the new one twice. */
class ChangePwdFragment : BaseFragment<FragmentChangePwdBinding>() {

    override val binding: FragmentChangePwdBinding by viewBinding()

    /**
     * Scoped to the activity, so this is the same UserViewModel the other login screens share.
     */
    private val userViewModel: UserViewModel by activityViewModels()

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("修改密码"))
            .setOnBack {
                findNavController().popBackStack()
            }
        binding.etPwd.hint = language("Please enter old password")
        binding.etNewPwd.hint = language("Please enter a new password")
        binding.etConfirmPwd.hint = language("Please confirm new password")
        binding.btnSave.text = language("reset Password")
    }

    override fun initData() {
        binding.btnSave.setOnClickListener {
            change()
        }
    }

    private fun change() {
        val old = binding.etPwd.text.toString()
        val new = binding.etNewPwd.text.toString()
        val confirm = binding.etConfirmPwd.text.toString()
        // Rules run top to bottom and the first that fails gives the toast; old "a" with new
        // "1234567" stops at the length rule before the confirm field is checked.
        val error = when {
            old.isEmpty() -> language("Please enter old password")
            new.isEmpty() -> language("Please enter a new password")
            new.length < 8 -> language("密码长度不能小于8位")
            confirm.isEmpty() -> language("Please enter new password again")
            confirm != new -> language("The two password inputs are inconsistent")
            else -> null
        }
        if (error != null) {
            toast(error)
            return
        }
        val loadingDialog = showLoading()
        // Each tap builds a new LiveData and so sends one request; the observer follows the view's
        // lifecycle, and the dialog closes before the result is read.
        userViewModel.changePassword(old, new).observe(viewLifecycleOwner) {
            loadingDialog.dismiss()
            if (it.first) {
                findNavController().popBackStack()
            } else {
                toast(it.second?.msg ?: language("Failed to change password"))
            }
        }
    }

    override fun initialize() {
    }
}
