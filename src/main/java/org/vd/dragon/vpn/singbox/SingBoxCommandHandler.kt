/*
 * Connects the libbox command server to the app. It reports no system proxy, ignores reload,
 * proxy-toggle and crash requests, and declines SSH agents with -1. A remote stop request is
 * logged and passed on to SingBoxRuntime.onRemoteStop().
 */
package org.vd.dragon.vpn.singbox

import android.util.Log
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.SystemProxyStatus

class SingBoxCommandHandler : CommandServerHandler {

    override fun getSystemProxyStatus(): SystemProxyStatus =
        SystemProxyStatus().apply {
            setAvailable(false)
            setEnabled(false)
        }

    override fun serviceReload() {}

    override fun serviceStop() {
        Log.w(TAG, "command server requested stop")
        SingBoxRuntime.onRemoteStop()
    }

    override fun writeDebugMessage(message: String?) {
        // Null or blank debug messages are dropped instead of being logged.
        if (!message.isNullOrBlank()) Log.d(TAG, message)
    }

    override fun setSystemProxyEnabled(enabled: Boolean) {}

    override fun connectSSHAgent(): Int = -1

    override fun triggerNativeCrash() {}

    private companion object {
        const val TAG = "sing-box"
    }
}
