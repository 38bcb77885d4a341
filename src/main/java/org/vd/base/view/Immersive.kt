package org.vd.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A spacer as tall as the status bar while the app draws behind the system bars, else no height.
 */
class ImmersiveStatusBarHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var inset = 0

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            inset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.requestLayout()
            insets
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), if (immersive) inset else 0)
    }

    companion object {
        private var immersive = false

        fun setImmersiveStatusBar(enable: Boolean) {
            immersive = enable
        }
    }
}

/**
 * A spacer as tall as the navigation bar while the app draws behind the system bars, else no
 * height.
 */
class ImmersiveNavigationBarHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var inset = 0

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            inset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.requestLayout()
            insets
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), if (immersive) inset else 0)
    }

    companion object {
        private var immersive = false

        fun setImmersiveStatusBar(enable: Boolean) {
            immersive = enable
        }
    }
}
