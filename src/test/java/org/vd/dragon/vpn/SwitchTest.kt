/*
 * Drives the app on Robolectric through two changes to a connected VPN and checks the sing-box
 * config each one produces. After connecting from home, it taps a proxy-list row and waits for the
 * config's first outbound to be trojan. Then it goes back, opens the mode screen from the mine
 * menu, taps the global row and waits for DNS to end at dns_proxy. Both waits call VpnSystem.serve
 * on each pass, so any consent or service start the app asks for is answered while the test polls.
 */
package org.vd.dragon.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.vd.base.MainActivity
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.databinding.FragmentChangeModeBinding
import org.vd.dragon.databinding.FragmentProxyListBinding
import org.vd.dragon.find
import org.vd.dragon.home.HomeFragment
import org.vd.dragon.idleUntil
import org.vd.dragon.openMineMenu
import org.vd.dragon.proxy.ChangeModeFragment
import org.vd.dragon.proxy.ProxyListFragment
import sim.v.core.config.ProxyConfig

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class SwitchTest {
    /** Each test runs as a process of its own, and leaves no VPN behind for the next. */
    @Before
    @After
    fun newProcess() = VpnSystem.reset()

    /** While connected, another node from the list and then global mode restart the tunnel on the new config. */
    @Test
    fun switchNodeThenModeWhileConnected() {
        val (activity, home) = launchHome()
        connect(activity, home)

        home.ivProxyBg.performClick()
        idleUntil { activity.find<ProxyListFragment>() != null }
        val rows = FragmentProxyListBinding.bind(activity.find<ProxyListFragment>()!!.requireView()).rvList
        // Position 2 is the third row; waiting for its holder gives the RecyclerView time to lay
        // it out before the click.
        idleUntil { rows.findViewHolderForAdapterPosition(2) != null }
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // A trojan first outbound shows the tunnel was rebuilt on the chosen node's config.
        idleUntil { VpnSystem.serve(activity); singBoxConfig().getJSONArray("outbounds").getJSONObject(0).getString("type") == "trojan" }
        assertTrue(XVPNProxyClient.isConnected())
        // Switching node keeps rule mode, whose config ends DNS at dns_local.
        assertEquals("rule mode", "dns_local", singBoxConfig().getJSONObject("dns").getString("final"))

        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { activity.find<HomeFragment>() != null }
        openMineMenu(activity, 3)
        idleUntil { activity.find<ChangeModeFragment>() != null }
        val modes = FragmentChangeModeBinding.bind(activity.find<ChangeModeFragment>()!!.requireView()).rvMode
        idleUntil { modes.findViewHolderForAdapterPosition(1) != null }
        val global = modes.findViewHolderForAdapterPosition(1)!!.itemView
        // Row 1 is matched by its localized label before the click, so a reordered list fails here
        // and not later as a wrong config.
        assertEquals(language("全局模式"), global.findViewById<android.widget.TextView>(R.id.tv_mode_name)!!.text.toString())
        global.performClick()
        idleUntil { VpnSystem.serve(activity); singBoxConfig().getJSONObject("dns").getString("final") == "dns_proxy" }
        assertTrue(ProxyConfig.getProxyModeRule() && XVPNProxyClient.isConnected())
    }
}
