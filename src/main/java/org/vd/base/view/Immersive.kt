package org.vd.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A spacer as tall as the status bar while the app draws behind the system bars.
 */
class ImmersiveStatusBarHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            view.layoutParams?.let { params ->
                params.height = if (immersive) insets.getInsets(WindowInsetsCompat.Type.statusBars()).top else 0
                view.layoutParams = params
            }
            insets
        }
    }

    companion object {
        private var immersive = false

        fun setImmersiveStatusBar(enable: Boolean) {
            immersive = enable
        }
    }
}

/**
 * A spacer as tall as the navigation bar while the app draws behind the system bars.
 */
class ImmersiveNavigationBarHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            view.layoutParams?.let { params ->
                params.height = if (immersive) insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom else 0
                view.layoutParams = params
            }
            insets
        }
    }

    companion object {
        private var immersive = false

        fun setImmersiveStatusBar(enable: Boolean) {
            immersive = enable
        }
    }
}
