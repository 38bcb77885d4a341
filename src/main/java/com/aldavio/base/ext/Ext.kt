/*
 * Small Android helpers: toasts, dp conversion from system display density, and number, money,
 * date and duration formatting. It also covers view margin updates, an end-of-list scroll hook and
 * back-press registration. Each @JvmName variant exposes an extension to Java under a distinct
 * name beside the top-level form.
 */
package com.aldavio.base.ext

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Fragment.toast(msg: CharSequence) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
}

fun toast(fragment: Fragment, msg: String) = fragment.toast(msg)

/** dp to px. */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/**
 * Unlike Int.dp, which rounds (10 at density 2.75 gives 27.5 + 0.5, truncated to 28), this keeps
 * the fraction.
 */
val Float.dp: Float
    get() = this * Resources.getSystem().displayMetrics.density

@JvmName("dpOf")
fun Int.getDp(): Int = dp

/**
 * Kilobytes to bytes; the Long multiplier keeps large counts from overflowing Int, e.g. 4 gives
 * 4096.
 */
fun Int.getKB(): Long = this * 1024L

/** [value] with [scale] decimals, rounded half up. */
fun formatScale(value: Float, scale: Int): String =
    BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP).toPlainString()

@JvmName("formatScaleOf")
fun Float.formatScale(scale: Int): String = formatScale(this, scale)

/** Cents as a money amount, e.g. 1250 gives "12.50". */
fun formatCent(cent: Long): String = BigDecimal(cent).movePointLeft(2).setScale(2).toPlainString()

@JvmName("formatCentOf")
fun Long.formatCent(): String = formatCent(this)

/** Epoch seconds in [pattern]. */
fun formatSecondDate(seconds: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(seconds * 1000L))

@JvmName("formatSecondDateOf")
fun Long.formatSecondDate(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = formatSecondDate(this, pattern)

/** Elapsed seconds as HH:mm:ss. */
fun toTime(seconds: Long): String =
    String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

/**
 * Resolves the colour resource against the view's own context before applying it.
 */
fun TextView.textColor(@ColorRes color: Int) = setTextColor(ContextCompat.getColor(context, color))

/** Sets the given margins and keeps the others. */
fun View.updateMargin(start: Int? = null, top: Int? = null, end: Int? = null, bottom: Int? = null) {
    // Views whose layout params carry no margins are left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    start?.let { params.marginStart = it }
    top?.let { params.topMargin = it }
    end?.let { params.marginEnd = it }
    bottom?.let { params.bottomMargin = it }
    // Reassigning the params triggers a new layout pass with the changed margins.
    layoutParams = params
}

/** Runs [block] whenever the list is scrolled to its end. */
fun RecyclerView.scrollEnd(block: () -> Unit) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls that leave no room to scroll further count, and each such
            // scroll event calls block again.
            if (dy > 0 && !recyclerView.canScrollVertically(1)) block()
        }
    })
}

fun addOnBackPressedCallback(fragment: Fragment, enabled: Boolean, owner: LifecycleOwner, onBack: () -> Unit) {
    // The callback is tied to owner's lifecycle and is removed when that lifecycle is destroyed.
    fragment.requireActivity().onBackPressedDispatcher.addCallback(owner, enabled) { onBack() }
}
