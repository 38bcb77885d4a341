/*
 * ConstraintLayout that clips its children to a rounded rectangle with a 12 dp corner radius
 * through its view outline.
 */
package com.aldavio.base.view

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.constraintlayout.widget.ConstraintLayout
import com.aldavio.base.ext.dp

/** A ConstraintLayout clipped to rounded corners, like a card. */
class CardConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle) {

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline uses the view's current size, so it follows resizes.
                outline.setRoundRect(0, 0, view.width, view.height, 12.dp.toFloat())
            }
        }
        // Without this the outline only shapes the shadow, and children draw past the corners.
        clipToOutline = true
    }
}
