package org.vd.dragon.vpn

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.aldavio.base.base.BaseFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A screen that follows the VPN: status changes arrive on the main thread as onConnecting,
 * onConnected and onDisconnected, and, when openListenerStatistics is true, the traffic of each
 * second while connected as onStatistics.
 */
abstract class BaseProxyFragment<VB : ViewBinding> : BaseFragment<VB>() {

    /**
     * Used to move status callbacks to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    open fun onConnecting() {}

    open fun onConnected() {}

    open fun onDisconnected() {}

    open fun onStatistics(curDownByte: Long, curUpByte: Long) {}

    /** Whether this screen prefers global mode. */
    open fun defaultVPNMode(): Boolean = false

    open fun openListenerStatistics(): Boolean = false

    /**
     * Any status other than connecting or connected is dispatched as disconnected.
     */
    override fun initialize() {
        XVPNProxyClient.observeConnectionStatus { status ->
            val dispatch = {
                when (status) {
                    Callback.K_Connecting -> onConnecting()
                    Callback.K_Connected -> onConnected()
                    else -> onDisconnected()
                }
            }
            // Already on the main thread it runs at once, so callbacks keep their order.
            if (Looper.myLooper() == Looper.getMainLooper()) dispatch() else mainHandler.post(dispatch)
        }
    }

    override fun initData() {
        if (!openListenerStatistics()) return
        // Tied to the view's lifecycle, so the loop ends when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                // No statistics are requested while disconnected.
                if (XVPNProxyClient.isConnected()) {
                    VPNManager.sharedManager().getStatistics { down, up, _, _ -> onStatistics(down, up) }
                }
                delay(1000)
            }
        }
    }
}
