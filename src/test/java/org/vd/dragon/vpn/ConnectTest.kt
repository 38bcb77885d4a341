package org.vd.dragon.vpn

import android.view.MotionEvent
import android.view.View
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.vd.base.MainActivity
import org.vd.dragon.databinding.FragmentTab1Binding
import org.vd.dragon.find
import org.vd.dragon.home.navigation.Tab1Fragment
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.stub.ApiServer
import org.vd.dragon.stub.ApiServer.Node

/**
 * A down and an up at the view's origin, each event recycled once it is sent.
 */
fun tap(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
    MotionEvent.obtain(0, 0, it, 0f, 0f, 0).apply { view.dispatchTouchEvent(this) }.recycle()
}

/** Launches the app against [nodes] and waits for the home carousel to hold them. */
fun launchHome(nodes: List<Node>? = null): Pair<MainActivity, FragmentTab1Binding> {
    val activity = launchApp().get()
    // The nodes are set after launch but before the carousel is waited on.
    nodes?.let(ApiServer::setNodes)
    idleUntil { activity.find<Tab1Fragment>() != null }
    val home = FragmentTab1Binding.bind(activity.find<Tab1Fragment>()!!.requireView())
    // Four is the stub server's default node count.
    idleUntil { home.vpProxyIcon.adapter?.realCount == (nodes?.size ?: 4) }
    return activity to home
}

/** Taps the home toggle and plays the system's part until the VPN is up. */
fun connect(activity: MainActivity, home: FragmentTab1Binding) {
    tap(home.includeHomeToggle.ivToggleThumb)
    // Consent and the service start need the system's part on every pass.
    idleUntil { VpnSystem.serve(activity); XVPNProxyClient.isConnected() }
}

/**
 * The config that sing-box runs from.
 */
fun singBoxConfig() = JSONObject(File(RuntimeEnvironment.getApplication().filesDir, "sing-box/working/config.json").readText())

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowUidTraffic::class])
class ConnectTest {
    /** Each test runs as a process of its own, and leaves no VPN behind for the next. */
    @Before
    @After
    fun newProcess() = VpnSystem.reset()

    /** The toggle asks for consent, resolves the node's ref, starts the service and its tun; the timer and speeds run; a second tap stops it. */
    @Test
    fun toggleConnectsThroughTheTunAndDisconnects() {
        val (activity, home) = launchHome()
        connect(activity, home)
        val config = singBoxConfig()
        val tun = config.getJSONArray("inbounds").getJSONObject(0)
        // The tun takes the first address of a /30.
        assertEquals("tun" to "172.19.0.1/30", tun.getString("type") to tun.getJSONArray("address").getString(0))
        val proxy = config.getJSONArray("outbounds").getJSONObject(0)
        // The node's ref resolves to a vless server on the local stub.
        assertEquals(listOf("vless", "127.0.0.1", 8443), listOf(proxy.getString("type"), proxy.getString("server"), proxy.getInt("server_port")))

        // 1 shl 20 is 1 MiB per pass, enough for the speed to read in MB/s.
        ShadowUidTraffic.rxBytes += 1 shl 20
        // The timer is read once it has counted three seconds.
        idleUntil { VpnSystem.serve(activity); ShadowUidTraffic.rxBytes += 1 shl 20; home.tvConnectTime.text == "00:00:03" }
        // Two samplers write the speed; the service's first sample after a start is a zero baseline.
        idleUntil { VpnSystem.serve(activity); ShadowUidTraffic.rxBytes += 1 shl 20; home.tvDownloadSpeed.text.endsWith("MB/s") }

        tap(home.includeHomeToggle.ivToggleThumb)
        // The second tap stops the VPN and resets the timer.
        idleUntil { VpnSystem.serve(activity); VpnSystem.stopped() && home.tvConnectTime.text == "00:00:00" }
    }
}
