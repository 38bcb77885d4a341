/*
 * Spacer views sized to a system bar inset. SystemBarHolder records the bar height from each
 * insets dispatch and requests layout. onMeasure uses that height only while the immersive flag is
 * on, and zero otherwise. The two subclasses read the status bar's top inset or the navigation
 * bar's bottom inset. Each has its own process-wide flag, toggled through its companion.
 */
package org.vd.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A spacer as tall as a system bar while the app draws behind the system bars, else no height.
 */
open class SystemBarHolder(
    context: Context,
    attrs: AttributeSet?,
    private val barHeight: (WindowInsetsCompat) -> Int,
    private val immersive: () -> Boolean,
) : View(context, attrs) {

    private var inset = 0

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            inset = barHeight(insets)
            view.requestLayout()
            // Returns the insets unconsumed so sibling views still receive them.
            insets
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), if (immersive()) inset else 0)
    }
}

class ImmersiveStatusBarHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SystemBarHolder(context, attrs, { it.getInsets(WindowInsetsCompat.Type.statusBars()).top }, { immersive }) {

    companion object {
        private var immersive = false

        fun setImmersiveStatusBar(enable: Boolean) {
            // Changing the flag does not remeasure existing holders; they pick it up on their next
            // layout.
            immersive = enable
        }
    }
}

class ImmersiveNavigationBarHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SystemBarHolder(context, attrs, { it.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom }, { immersive }) {

    companion object {
        private var immersive = false

        fun setImmersiveNavigationBar(enable: Boolean) {
            immersive = enable
        }
    }
}
