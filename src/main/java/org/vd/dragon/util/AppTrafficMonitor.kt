/*
 * Samples this app's received and sent byte counters on the main thread every intervalMs and
 * reports per-second rates to callback as formatted strings. start() records a baseline of
 * counters and time, then posts the repeating task. Each run computes deltas from the previous
 * sample, stores the new sample and reschedules itself. stop() removes pending runs and reports a
 * zero reading.
 */
package org.vd.dragon.util

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Process

class AppTrafficMonitor(
    private val intervalMs: Long = 500,
    private val callback: (rxSpeed: String, txSpeed: String) -> Unit
) {

    private val uid = Process.myUid()
    private var lastRxBytes: Long = 0
    private var lastTxBytes: Long = 0
    private var lastTime: Long = 0

    private val handler = Handler(Looper.getMainLooper())
    private val monitorTask = object : Runnable {
        override fun run() {
            val nowRx = TrafficStats.getUidRxBytes(uid)
            val nowTx = TrafficStats.getUidTxBytes(uid)
            val nowTime = System.currentTimeMillis()

            // 有些设备返回 TrafficStats.UNSUPPORTED (-1)
            if (nowRx == TrafficStats.UNSUPPORTED.toLong() || nowTx == TrafficStats.UNSUPPORTED.toLong()) {
                handler.postDelayed(this, intervalMs)
                return
            }

            val rxDelta = nowRx - lastRxBytes
            val txDelta = nowTx - lastTxBytes
            val timeDelta = nowTime - lastTime

            if (timeDelta > 0) {
                // The delta is scaled by 1000 because timeDelta is in milliseconds: for example,
                // 51200 bytes over 500 ms gives 102400 B/s, which is formatted as 100.00 KB/s.
                val rxSpeed = (rxDelta * 1000) / timeDelta // bytes/s
                val txSpeed = (txDelta * 1000) / timeDelta // bytes/s

                callback(formatSpeed(rxSpeed), formatSpeed(txSpeed))
            }

            lastRxBytes = nowRx
            lastTxBytes = nowTx
            lastTime = nowTime

            handler.postDelayed(this, intervalMs)
        }
    }

    fun start() {
        // Clearing pending runs first keeps repeated start() calls from running two chains of the
        // task at once.
        handler.removeCallbacks(monitorTask)
        lastRxBytes = TrafficStats.getUidRxBytes(uid)
        lastTxBytes = TrafficStats.getUidTxBytes(uid)
        lastTime = System.currentTimeMillis()
        handler.post(monitorTask)
    }

    fun stop() {
        handler.removeCallbacks(monitorTask)
        callback("0.00KB/s", "0.00KB/s") // 停止时清零
    }

    private fun formatSpeed(bytesPerSec: Long): String {
        return when {
            bytesPerSec >= 1024 * 1024 -> String.format("%.2f MB/s", bytesPerSec / 1024f / 1024f)
            bytesPerSec >= 1024 -> String.format("%.2f KB/s", bytesPerSec / 1024f)
            else -> "$bytesPerSec B/s"
        }
    }
}
