/*
 * Base dialog fragment whose view is the subclass's binding root, with initView then initData run
 * once the view exists. In onStart it sizes the window from the open hooks. Full width is the
 * screen width less widthMargin on each side, otherwise the content width. Height is either full
 * or content. bindLifecycle ties dismissal to the destruction of another owner.
 */
package com.aldavio.base.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding

abstract class BaseDialog<VB : ViewBinding> : DialogFragment() {

    abstract val binding: VB

    abstract fun initView()

    abstract fun initData()

    open fun isFullWidth(): Boolean = false

    open fun isFullHeight(): Boolean = false

    open fun outsideCancel(): Boolean = true

    /** Horizontal margin on each side when the dialog spans the width. */
    open fun widthMargin(): Int = 0

    /**
     * Dismisses this dialog when [owner] is destroyed, so it never outlives the screen that showed
     * it.
     */
    fun bindLifecycle(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // isAdded skips dialogs that are not attached. The state-loss variant avoids a
                // crash when the owner is destroyed after its state was saved.
                if (isAdded) dismissAllowingStateLoss()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    override fun onStart() {
        super.onStart()
        // Without a dialog window there is nothing to size, so setup stops here.
        val window = dialog?.window ?: return
        dialog?.setCanceledOnTouchOutside(outsideCancel())
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val width = if (isFullWidth()) {
            // E.g. a 1080 px wide screen with widthMargin 24 gives 1080 - 48 = 1032 px.
            resources.displayMetrics.widthPixels - widthMargin() * 2
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        val height = if (isFullHeight()) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        window.setLayout(width, height)
    }
}
