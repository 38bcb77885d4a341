/*
 * Shows a message dialog whose title, content, hint and button texts come from navigation
 * arguments, hiding the hint and cancel views when they are empty. Callbacks and an optional extra
 * button are set through chained setters before the view is built. Each button dismisses the
 * dialog first, then runs its callback if one was set.
 */
package org.vd.dragon.dialog

import android.view.View
import androidx.navigation.fragment.navArgs
import com.aldavio.base.base.BaseDialog
import com.aldavio.base.ext.dp
import com.aldavio.base.ext.viewBinding
import org.vd.dragon.databinding.DialogMessageBinding

class MessageDialog : BaseDialog<DialogMessageBinding>() {

    private val args: MessageDialogArgs by navArgs()
    override val binding: DialogMessageBinding by viewBinding()
    private var onDoneAction: (() -> Unit)? = null
    private var onCancelAction: (() -> Unit)? = null
    private var onOtherAction: (() -> Unit)? = null
    /**
     * This is read only in initView, so setOtherAction must run before the view is created for the
     * extra button to appear.
     */
    private var otherTitle: String? = null

    fun setOnDoneAction(onAction: () -> Unit): MessageDialog {
        onDoneAction = onAction
        return this
    }

    fun setOnCancelAction(onAction: () -> Unit): MessageDialog {
        onCancelAction = onAction
        return this
    }

    fun setOtherAction(text: String, onAction: () -> Unit): MessageDialog {
        otherTitle = text
        onOtherAction = onAction
        return this
    }

    override fun initView() {
        binding.tvDone.setOnClickListener {
            dismiss()
            // With no callback set, the button only dismisses the dialog.
            onDoneAction?.invoke()
        }
        binding.tvCancel.setOnClickListener {
            dismiss()
            onCancelAction?.invoke()
        }
        // A null or empty title hides the button; for example, setOtherAction("", ...) leaves it
        // GONE.
        binding.tvOtherAction.visibility = if (otherTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        otherTitle?.let {
            binding.tvOtherAction.text = it
        }
        binding.tvOtherAction.setOnClickListener {
            dismiss()
            onOtherAction?.invoke()
        }
    }

    override fun initData() {
        binding.tvDialogTitle.text = args.title
        binding.tvDialogContent.text = args.content
        binding.tvDone.text = args.done
        binding.tvDialogHint.visibility = if (args.hint.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        binding.tvDialogHint.text = args.hint

        // When cancel is null or empty, only the done button remains visible.
        binding.tvCancel.visibility = if (args.cancel.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        binding.tvCancel.text = args.cancel
    }

    override fun outsideCancel(): Boolean = args.cancelable

    override fun widthMargin(): Int = 40.dp

    override fun isFullWidth(): Boolean = true
}
