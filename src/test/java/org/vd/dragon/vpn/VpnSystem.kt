package org.vd.dragon.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.vd.dragon.vpn.singbox.SingBoxRuntime

/**
 * The system's part of a VPN on Robolectric's device: the user's consent, and the service that
 * startForegroundService asks for, created and given its intent, destroyed once it stops itself.
 */
object VpnSystem {
    private var service: ServiceController<XVPNService>? = null

    /** Call from a wait loop: answers what the app asked the system for since the last call. */
    fun serve(activity: Activity) {
        // This gives the consent intent while consent is missing, and null once it is given.
        val consent = VpnService.prepare(activity)
        // Taking the next activity for result removes it from the queue, so one that is not the
        // consent screen goes unanswered.
        shadowOf(activity).nextStartedActivityForResult?.let {
            if (it.intent.filterEquals(consent)) {
                // This is set before the result is delivered, so the app's result handler already
                // sees prepare() return null.
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Every queued start is drained. Starts of other services are dropped.
            val start = app.nextStartedService ?: break
            if (start.component?.className != XVPNService::class.java.name) continue
            // The service is created once. Later starts reach the same instance as new start
            // commands.
            val running = service ?: Robolectric.buildService(XVPNService::class.java, start).create().also { service = it }
            running.withIntent(start).startCommand(0, 1)
        }
        // The service is destroyed only after it stopped itself.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
        }
    }

    /** No service runs: none was started, or it stopped itself and was destroyed. */
    fun stopped() = service == null

    /** A new process: no consent yet, no service, and the app's process-wide VPN objects not yet made. */
    fun reset() {
        // runCatching keeps a service left broken by a failed test from stopping the reset.
        service?.let { runCatching { it.destroy() } }
        service = null
        ShadowVpnService.reset()
        // The runtime is stopped before its setup flag is cleared, so the next setup starts from
        // nothing.
        SingBoxRuntime.stop()
        // These private fields are cleared by reflection. Renaming any of them breaks reset.
        SingBoxRuntime::class.java.getDeclaredField("setupDone").apply { isAccessible = true }.setBoolean(SingBoxRuntime, false)
        VPNManager::class.java.getDeclaredField("g_instance").apply { isAccessible = true }.set(null, null)
        XVPNProxyClient::class.java.getDeclaredField("hasInitialized").apply { isAccessible = true }.setBoolean(XVPNProxyClient, false)
    }
}
