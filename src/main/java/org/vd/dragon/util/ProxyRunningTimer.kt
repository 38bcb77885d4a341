package org.vd.dragon.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * How long the connection has been up, in seconds, told to the listener every second while
 * running; it keeps counting when the screen that shows it goes away.
 */
object ProxyRunningTimer {
    /**
     * Everything runs on the main looper, so the fields need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var startedAt = 0L
    private var running = false
    private var listener: ((Long) -> Unit)? = null

    private val tick = object : Runnable {
        override fun run() {
            notifyListener()
            // Each tick re-posts itself; the value comes from startedAt, so late ticks do not
            // drift the count.
            handler.postDelayed(this, 1000)
        }
    }

    /** Drops the listener when [owner] is destroyed. */
    fun binding(owner: LifecycleOwner) {
        // Each call adds another observer.
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                listener = null
            }
        })
    }

    fun onListener(listener: (Long) -> Unit) {
        this.listener = listener
        // The new listener gets the current value at once instead of after the next tick.
        notifyListener()
    }

    /** Starts counting from now unless already running; ticks stop with [owner]. */
    fun start(owner: LifecycleOwner) {
        if (!running) {
            running = true
            // elapsedRealtime includes deep sleep and ignores wall-clock changes.
            startedAt = SystemClock.elapsedRealtime()
        }
        // Removed first so repeated starts never run two tick chains.
        handler.removeCallbacks(tick)
        handler.post(tick)
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Only the ticks stop; running stays true, so the next start continues from the
                // first startedAt.
                handler.removeCallbacks(tick)
            }
        })
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
        // Tells the listener 0 at once.
        notifyListener()
    }

    private fun notifyListener() {
        // Whole seconds, e.g. 125,500 ms elapsed gives 125.
        listener?.invoke(if (running) (SystemClock.elapsedRealtime() - startedAt) / 1000 else 0L)
    }
}
