/*
 * A full-screen loading dialog that the user cannot cancel and that stays visible for a minimum
 * time. show() records the start time. dismiss() and dismissMinShow() compare the elapsed time
 * with a minimum and then close at once or wait out the remainder.
 */
package org.vd.base.lib

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding

import com.aldavio.base.base.BaseDialog

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 加载中对话框：保证最短展示时间，不可由用户取消。
 */
abstract class BaseLoadDialog<VB : ViewBinding> : BaseDialog<VB>() {

    private val minShowTime = AtomicLong(0L)
    private val startTime = AtomicLong(0L)

    override fun initData() {
        // A missing argument or key gives 0, so dismiss() closes at once.
        minShowTime.set(arguments?.getLong("minShowTime", 0) ?: 0L)
    }

    override fun isFullWidth() = true

    override fun isFullHeight() = true

    override fun isCancelable(): Boolean = false

    override fun outsideCancel(): Boolean = false

    override fun show(manager: FragmentManager, tag: String?) {
        startTime.set(System.currentTimeMillis())
        super.show(manager, tag)
    }

    /**
     * Suspends the caller: with minShowTime 500 and 200 ms elapsed, it waits 300 ms before
     * closing.
     */
    suspend fun dismissMinShow(minShowTime: Long = 0) {
        val waitTime = System.currentTimeMillis() - startTime.get()
        if (waitTime >= minShowTime) {
            super.dismiss()
        } else {
            delay(minShowTime - waitTime)
            super.dismiss()
        }
    }

    override fun dismiss() {
        val waitTime = System.currentTimeMillis() - startTime.get()
        if (waitTime > minShowTime.get()) {
            super.dismiss()
        } else
            lifecycleScope.launch {
                delay(minShowTime.get() - waitTime)
                super@BaseLoadDialog.dismiss()
            }
    }

    override fun initView() {}
}
