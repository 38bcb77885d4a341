/*
 * Runs a vertical on/off toggle whose thumb and icon move together by translationY, between 0dp
 * for off and -90dp for on. Touch events on the thumb run press, drag and release handlers. A tap,
 * or a release near either end, commits the state through onToggleChange, which redraws the thumb
 * and then notifies the listener. A release in the middle animates back to the current state.
 * Touch handling starts only after init is called.
 */
package org.vd.dragon.home

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import coil.load
import com.aldavio.base.ext.dp
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import org.vd.dragon.R
import org.vd.dragon.databinding.IncludeHomeToggleBinding
import sim.v.core.libs.ILogger
import sim.v.core.libs.createLog

class HomeToggle(private val binding: IncludeHomeToggleBinding) {

    companion object {
        private val OFF_DIS = 0f.dp
        /**
         * On lies above off, so a dragged translationY is always clamped to the range [ON_DIS,
         * OFF_DIS].
         */
        private val ON_DIS = (-90f).dp
        private val TOGGLE_UP_DIS = 10f.dp
    }

    private var onToggleListener: ((Boolean) -> Unit)? = null
    private val log: ILogger by lazy { createLog() }
    /**
     * Lazy because it needs the view's context; drags shorter than this count as taps.
     */
    private val touchSlop by lazy {
        ViewConfiguration.get(binding.root.context).scaledTouchSlop
    }

    /**
     * Set on ACTION_DOWN and read by the move and up handlers of the same gesture.
     */
    private val pressY = AtomicReference(0f)
    private val pressRawY = AtomicReference(0f)
    private val initialTransY = AtomicReference(0f)
    private val isToggle = AtomicBoolean(false)
    /**
     * While true, the down, move and up handlers do nothing; only the snap-back animation sets it.
     */
    private val isAnimating = AtomicBoolean(false)

    fun init() {
        binding.ivToggleThumb.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> onPressDown(v, event)
                MotionEvent.ACTION_UP -> onPressUp(v, event)
                MotionEvent.ACTION_MOVE -> onPressMove(v, event)
                // An interrupted drag snaps back to the current state.
                MotionEvent.ACTION_CANCEL -> toggle(isToggle.get())
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // listener.
            true
        }
    }

    private fun onPressDown(v: View, event: MotionEvent) {
        if (isAnimating.get()) return
        pressY.set(event.y)
        pressRawY.set(event.rawY)
        initialTransY.set(binding.ivToggleThumb.translationY)
    }

    private fun onPressMove(v: View, event: MotionEvent) {
        if (isAnimating.get()) return
        // rawY is in screen coordinates, so the distance is not changed by the thumb's own
        // translation.
        val dis = event.rawY - pressRawY.get()
        if (abs(dis) < touchSlop) return
        val trans = (initialTransY.get() + dis).coerceIn(ON_DIS, OFF_DIS)
        binding.ivToggleThumb.translationY = trans
        binding.ivThumbIcon.translationY = trans

    }

    private fun onPressUp(v: View, event: MotionEvent) {
        if (isAnimating.get()) return
        val dis = event.rawY - pressRawY.get()
        // A short press flips the state.
        if (abs(dis) < touchSlop) {
            onToggleChange(!isToggle.get())
            return
        }

        val trans = (initialTransY.get() + dis).coerceIn(ON_DIS, OFF_DIS)
        // Snap to an end when the thumb is released within TOGGLE_UP_DIS of it
        val transTo: Float = when {
            // With a 10dp margin: trans -5dp gives 5dp > 0, so off; -85dp gives -95dp < -90dp, so
            // on; -50dp matches neither end and animates.
            trans + TOGGLE_UP_DIS > OFF_DIS -> OFF_DIS
            trans - TOGGLE_UP_DIS < ON_DIS -> ON_DIS
            else -> trans
        }

        when (transTo) {
            OFF_DIS -> {
                onToggleChange(false)
            }
            ON_DIS -> {
                onToggleChange(true)
            }
            else -> ValueAnimator.ofFloat(trans, if (isToggle.get()) ON_DIS else OFF_DIS).apply {
                duration = 100
                addUpdateListener {
                    val value = it.animatedValue as Float
                    binding.ivToggleThumb.translationY = value
                    binding.ivThumbIcon.translationY = value
                }
                // The first listener raises isAnimating at start and the second clears it at end.
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        isAnimating.set(true)
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }
                })
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        isAnimating.set(false)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }
                })
                start()
            }
        }
    }

    /**
     * Updates the visuals first, then notifies the listener, then logs.
     */
    private fun onToggleChange(toggle: Boolean) {
        toggle(toggle)
        onToggleListener?.invoke(toggle)
        log.d("onToggleChange:$toggle")
    }

    private fun showToggleOn() {
        // Swaps the icon image and jumps both views to the end without animation.
        binding.ivThumbIcon.load(R.drawable.toggle_on)
        binding.ivToggleThumb.translationY = ON_DIS
        binding.ivThumbIcon.translationY = ON_DIS
    }

    private fun showToggleOff() {
        binding.ivThumbIcon.load(R.drawable.toggle_off)
        binding.ivToggleThumb.translationY = OFF_DIS
        binding.ivThumbIcon.translationY = OFF_DIS
    }

    /**
     * Also used by ACTION_CANCEL and by callers; it never calls the listener.
     */
    fun toggle(toggle: Boolean) {
        isToggle.set(toggle)
        if (toggle) showToggleOn() else showToggleOff()
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun onToggleListener(listener: (Boolean) -> Unit) {
        onToggleListener = listener
    }

}
